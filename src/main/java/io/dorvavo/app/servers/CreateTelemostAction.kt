package io.dorvavo.app.servers

/** Создать Телемост — мост к [NodeEditorModel.createTelemost]. */
internal class CreateTelemostAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createTelemost()
}
