package io.dorvavo.app.servers

/**
 * Each invocation calls model.keepAnyway, holding no state of its own.
 */
internal class HostingSetupKeepAnywayAction(
    private val model: HostingSetupModel
) : () -> Unit {
    override fun invoke() {
        model.keepAnyway()
    }
}
