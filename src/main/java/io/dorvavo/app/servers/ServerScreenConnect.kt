package io.dorvavo.app.servers

/**
 * Bound reference to ServerScreenModel::connect, usable where a no-argument callback is expected.
 */
internal class ServerScreenConnect(private val receiver: ServerScreenModel) : () -> Unit {
    override fun invoke(): Unit = receiver.connect()
}
