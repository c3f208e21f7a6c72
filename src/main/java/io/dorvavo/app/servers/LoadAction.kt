package io.dorvavo.app.servers

/** Загрузить — мост к [NodeEditorModel.load]. */
internal class LoadAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.load()
}
