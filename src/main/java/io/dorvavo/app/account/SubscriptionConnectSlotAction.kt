package io.dorvavo.app.account

/**
 * Takes no argument, so every call goes to connectSlot on the model given at construction.
 */
private class SubscriptionConnectSlotAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.connectSlot()
}
