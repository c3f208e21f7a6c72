package io.dorvavo.app.servers

// Bound reference to ServerScreenModel::refresh.
internal class ServerScreenRefresh(private val receiver: ServerScreenModel) : () -> Unit {
    override fun invoke(): Unit = receiver.refresh()
}
