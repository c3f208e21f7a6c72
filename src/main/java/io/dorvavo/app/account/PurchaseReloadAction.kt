package io.dorvavo.app.account

/**
 * Each invocation calls reload on the model and keeps no state of its own.
 */
private class PurchaseReloadAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.reload()
}
