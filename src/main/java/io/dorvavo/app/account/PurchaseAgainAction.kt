package io.dorvavo.app.account

/**
 * Each invocation calls again on the model and keeps no state of its own.
 */
private class PurchaseAgainAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.again()
}
