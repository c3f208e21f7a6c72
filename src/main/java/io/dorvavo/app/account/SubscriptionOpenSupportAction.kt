package io.dorvavo.app.account

/**
 * Each invocation calls openSupport on the model and keeps no state of its own.
 */
private class SubscriptionOpenSupportAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.openSupport()
}
