package io.dorvavo.app.account

/**
 * Each invocation calls checkout again, so guarding against repeat calls is left to the model.
 */
private class SubscriptionCheckoutAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.checkout()
}
