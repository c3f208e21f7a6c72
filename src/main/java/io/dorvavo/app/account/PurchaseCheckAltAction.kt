package io.dorvavo.app.account

/**
 * Behaves exactly like PurchaseCheckAction, so changing one without the other splits their
 * behaviour.
 */
private class PurchaseCheckAltAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.check()
}
