package io.dorvavo.app.servers

import io.dorvavo.desktop.service.NodeWizardService

/** Создать авито-комнаты — мост. Переиспользует wizard.createAvitoRooms(). */
internal class AvitoRoomsRequest {
    /**
     * Suspends until the wizard finishes and returns its String result unchanged.
     */
    suspend operator fun invoke(wizard: NodeWizardService): String =
        wizard.createAvitoRooms()
}
