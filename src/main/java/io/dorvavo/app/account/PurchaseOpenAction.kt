package io.dorvavo.app.account

/**
 * Each invocation calls open on the model and keeps no state of its own.
 */
private class PurchaseOpenAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.open()
}
