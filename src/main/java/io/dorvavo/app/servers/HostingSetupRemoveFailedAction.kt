package io.dorvavo.app.servers

/**
 * Each invocation calls model.removeFailed, holding no state of its own.
 */
internal class HostingSetupRemoveFailedAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.removeFailed()
    }
}
