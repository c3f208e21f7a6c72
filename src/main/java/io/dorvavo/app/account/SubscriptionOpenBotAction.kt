package io.dorvavo.app.account

/**
 * Holds the model and forwards each call to openBot, so it can be passed wherever a no-argument
 * callback is expected.
 */
private class SubscriptionOpenBotAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.openBot()
}
