package io.dorvavo.app.servers

/** Всё равно оставить — мост к [NodeEditorModel.keepAnyway]. */
internal class KeepAnywayAction(private val model: NodeEditorModel) : () -> Unit {
    /**
     * As a () -> Unit it can be passed directly as a click callback.
     */
    override fun invoke() = model.keepAnyway()
}
