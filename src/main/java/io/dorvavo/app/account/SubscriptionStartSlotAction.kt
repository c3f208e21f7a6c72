package io.dorvavo.app.account

/**
 * Forwards the string unchanged to startSlot, so any checks on the value are left to the model.
 */
private class SubscriptionStartSlotAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.startSlot(p1)
}
