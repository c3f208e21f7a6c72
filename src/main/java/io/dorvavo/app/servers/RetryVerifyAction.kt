package io.dorvavo.app.servers

/** «Повторить» проверку — мост к [NodeEditorModel.retryVerify]. */
internal class RetryVerifyAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.retryVerify()
}
