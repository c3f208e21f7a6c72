package io.dorvavo.app.servers

/** Создать авито-комнаты — мост к [NodeEditorModel.createAvitoRooms]. */
internal class CreateAvitoRoomsAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.createAvitoRooms()
}
