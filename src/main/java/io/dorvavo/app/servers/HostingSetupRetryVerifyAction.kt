package io.dorvavo.app.servers

/**
 * Each invocation calls model.retryVerify, holding no state of its own.
 */
internal class HostingSetupRetryVerifyAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.retryVerify()
    }
}
