package io.dorvavo.app.profiles

class ProfileEditorModelAddTransportReference(private val receiver: ProfileEditorModel) :
        () -> (Unit) {
    /**
     * Calls addTransport on the held model each time it is invoked.
     */
    override fun invoke() = receiver.addTransport()
}
