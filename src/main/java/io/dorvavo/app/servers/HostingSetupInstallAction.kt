package io.dorvavo.app.servers

/**
 * Each invocation calls model.install, holding no state of its own.
 */
internal class HostingSetupInstallAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.install()
    }
}
