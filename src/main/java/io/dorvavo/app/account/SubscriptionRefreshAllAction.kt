package io.dorvavo.app.account

/**
 * Each invocation calls refreshAll on the model and keeps no state of its own.
 */
private class SubscriptionRefreshAllAction(private val model: SubscriptionModel) : () -> Unit {
    override fun invoke() = model.refreshAll()
}
