package io.dorvavo.app.servers

/**
 * Bound reference to ServerScreenModel::closeAccess, usable where a no-argument callback is
 * expected.
 */
internal class ServerScreenCloseAccess(private val receiver: ServerScreenModel) : () -> Unit {
    override fun invoke(): Unit = receiver.closeAccess()
}
