package io.dorvavo.app.servers

/**
 * Each invocation calls model.openPanel, holding no state of its own.
 */
internal class HostingNodeOpenPanelAction(
    private val model: HostingNodeModel
) : () -> Unit {
    override fun invoke() {
        model.openPanel()
    }
}
