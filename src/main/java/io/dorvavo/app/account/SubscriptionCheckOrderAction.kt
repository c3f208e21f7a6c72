package io.dorvavo.app.account

/**
 * Each invocation calls checkOrder on the model and keeps no state of its own.
 */
private class SubscriptionCheckOrderAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.checkOrder()
}
