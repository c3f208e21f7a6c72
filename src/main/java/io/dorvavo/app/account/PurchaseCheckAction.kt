package io.dorvavo.app.account

/**
 * Delegates to check; PurchaseCheckAltAction forwards to the same method.
 */
private class PurchaseCheckAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.check()
}
