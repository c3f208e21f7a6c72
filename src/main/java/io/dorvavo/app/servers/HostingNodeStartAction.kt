package io.dorvavo.app.servers

/**
 * Function object for a start control; every call goes straight to model.start.
 */
internal class HostingNodeStartAction(
    private val model: HostingNodeModel
) : () -> Unit {
    override fun invoke() {
        model.start()
    }
}
