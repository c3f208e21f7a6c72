package io.dorvavo.app.servers

/**
 * Bound reference to ServerScreenModel::load, usable where a no-argument callback is expected.
 */
internal class ServerScreenLoad(private val receiver: ServerScreenModel) : () -> Unit {
    override fun invoke(): Unit = receiver.load()
}
