package io.dorvavo.app.servers

/** Отменить — мост к [NodeEditorModel.discard]. */
internal class DiscardAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.discard()
}
