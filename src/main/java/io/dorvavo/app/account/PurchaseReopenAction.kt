package io.dorvavo.app.account

/**
 * Delegates to reopen; PurchaseReopenAltAction forwards to the same method.
 */
private class PurchaseReopenAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.reopen()
}
