package io.dorvavo.app.account

/**
 * Forwards the string unchanged to select, so the model alone decides which values it accepts.
 */
private class PurchaseSelectAction(private val model: PurchaseModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.select(p1)
}
