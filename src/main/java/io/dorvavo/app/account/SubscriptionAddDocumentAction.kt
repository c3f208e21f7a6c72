package io.dorvavo.app.account

/**
 * Forwards the string unchanged to addDocument and adds no checks of its own, so empty input
 * reaches the model.
 */
private class SubscriptionAddDocumentAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.addDocument(p1)
}
