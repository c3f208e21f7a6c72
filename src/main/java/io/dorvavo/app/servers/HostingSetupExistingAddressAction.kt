package io.dorvavo.app.servers

/**
 * Passes the given address through unchanged; no check or trimming happens here.
 */
internal class HostingSetupExistingAddressAction(
    private val model: HostingSetupModel
) : (String) -> Unit {
    override fun invoke(address: String) {
        model.onExistingAddress(address)
    }
}
