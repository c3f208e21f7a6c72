package io.dorvavo.app.servers

/**
 * Function object for a stop control; every call goes straight to model.stop.
 */
internal class HostingNodeStopAction(
    private val model: HostingNodeModel
) : () -> Unit {
    override fun invoke() {
        model.stop()
    }
}
