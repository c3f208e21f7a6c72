package io.dorvavo.app.account

/**
 * Each invocation calls pay again, so guarding against repeat calls is left to the model.
 */
private class PurchasePayAction(private val model: PurchaseModel) : () -> Unit {
    override fun invoke() = model.pay()
}
