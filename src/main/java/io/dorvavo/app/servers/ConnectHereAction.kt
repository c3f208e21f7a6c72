package io.dorvavo.app.servers

/** Подключить здесь — мост к [NodeEditorModel.connectHere]. */
internal class ConnectHereAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.connectHere()
}
