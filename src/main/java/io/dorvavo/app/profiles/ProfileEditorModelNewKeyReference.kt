package io.dorvavo.app.profiles

class ProfileEditorModelNewKeyReference(private val receiver: ProfileEditorModel) :
        () -> (Unit) {
    /**
     * Calls newKey on the held model each time it is invoked.
     */
    override fun invoke() = receiver.newKey()
}
