package io.dorvavo.app.account

/**
 * Delegates to done; PurchaseDoneAltAction forwards to the same method.
 */
private class PurchaseDoneAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.done()
}
