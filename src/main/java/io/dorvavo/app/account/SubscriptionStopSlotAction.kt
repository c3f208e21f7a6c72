package io.dorvavo.app.account

/**
 * Forwards the string unchanged to stopSlot, so any checks on the value are left to the model.
 */
private class SubscriptionStopSlotAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.stopSlot(p1)
}
