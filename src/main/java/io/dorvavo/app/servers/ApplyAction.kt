package io.dorvavo.app.servers

/** Применить — мост к [NodeEditorModel.apply]. */
internal class ApplyAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.apply()
}
