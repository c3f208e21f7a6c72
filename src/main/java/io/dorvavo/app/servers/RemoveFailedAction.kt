package io.dorvavo.app.servers

/** Убрать не прошедшее проверку — мост к [NodeEditorModel.removeFailed]. */
internal class RemoveFailedAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.removeFailed()
}
