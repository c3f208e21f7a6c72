package io.dorvavo.app.servers

/** Проверить документ — мост к [NodeEditorModel.checkDocument]. */
internal class CheckDocumentAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.checkDocument()
}
