package io.dorvavo.app.profiles

class ProfileEditorModelSetModeReference(private val receiver: ProfileEditorModel) :
        (EditMode) -> Unit {
    /**
     * Forwards each mode to the model's setMode on the held receiver.
     */
    override fun invoke(mode: EditMode) = receiver.setMode(mode)
}
