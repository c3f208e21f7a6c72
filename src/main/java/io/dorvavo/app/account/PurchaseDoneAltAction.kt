package io.dorvavo.app.account

/**
 * Behaves exactly like PurchaseDoneAction, so changing one without the other splits their
 * behaviour.
 */
private class PurchaseDoneAltAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.done()
}
