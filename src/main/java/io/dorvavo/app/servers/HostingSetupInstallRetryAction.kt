package io.dorvavo.app.servers

/**
 * Calls the same install as the first attempt; a retry runs no separate step.
 */
internal class HostingSetupInstallRetryAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.install()
    }
}
