package io.dorvavo.app.account

/**
 * Each invocation calls closePlans on the model and keeps no state of its own.
 */
private class SubscriptionClosePlansAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.closePlans()
}
