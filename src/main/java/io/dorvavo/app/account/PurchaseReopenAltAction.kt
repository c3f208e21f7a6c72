package io.dorvavo.app.account

/**
 * Behaves exactly like PurchaseReopenAction, so changing one without the other splits their
 * behaviour.
 */
private class PurchaseReopenAltAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.reopen()
}
