package io.dorvavo.app.servers

/** Создать Cups-комнаты — мост к [NodeEditorModel.createCupsRooms]. */
internal class CreateCupsRoomsAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createCupsRooms()
}
