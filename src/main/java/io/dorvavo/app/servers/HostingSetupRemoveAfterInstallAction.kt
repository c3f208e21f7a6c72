package io.dorvavo.app.servers

/**
 * Shares removeFailed with the failed-setup action, so both paths run the same removal.
 */
internal class HostingSetupRemoveAfterInstallAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.removeFailed()
    }
}
