package io.dorvavo.app.servers

/** Установить — мост к [NodeEditorModel.install]. */
internal class InstallAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.install()
}
