package io.dorvavo.app.servers

/** Создать документ Яндекса — мост к [NodeEditorModel.createYandexDocument]. */
internal class CreateYandexDocumentAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createYandexDocument()
}
