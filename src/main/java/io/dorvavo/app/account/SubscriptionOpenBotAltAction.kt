package io.dorvavo.app.account

/**
 * Behaves exactly like SubscriptionOpenBotAction, so changing one without the other splits their
 * behaviour.
 */
private class SubscriptionOpenBotAltAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.openBot()
}
