package io.dorvavo.app.servers

/** Создать доску — мост к [NodeEditorModel.createBoard]. */
internal class CreateBoardAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createBoard()
}
