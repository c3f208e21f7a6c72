package io.dorvavo.app.servers

/** Создать документ Mail.ru — мост к [NodeEditorModel.createMailruDocument]. */
internal class CreateMailruDocumentAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createMailruDocument()
}
