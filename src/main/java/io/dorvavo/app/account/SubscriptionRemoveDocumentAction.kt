package io.dorvavo.app.account

/**
 * Forwards the string unchanged to removeDocument, so any checks on the value are left to the
 * model.
 */
private class SubscriptionRemoveDocumentAction(private val model: SubscriptionModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.removeDocument(p1)
}
