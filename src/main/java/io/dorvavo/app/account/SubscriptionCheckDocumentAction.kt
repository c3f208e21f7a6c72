package io.dorvavo.app.account

/**
 * Forwards the string unchanged to checkDocument, so any checks on the value are left to the
 * model.
 */
private class SubscriptionCheckDocumentAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.checkDocument(p1)
}
