package io.dorvavo.app.account

/**
 * Forwards the string unchanged to removeBotLink, so any checks on the value are left to the
 * model.
 */
private class SubscriptionRemoveBotLinkAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.removeBotLink(p1)
}
