package io.dorvavo.app.servers

/**
 * Each invocation calls model.refresh; repeated clicks mean repeated refreshes.
 */
internal class HostingNodeRefreshAction(
    private val model: HostingNodeModel
) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
