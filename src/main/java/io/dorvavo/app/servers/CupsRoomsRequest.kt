package io.dorvavo.app.servers

import io.dorvavo.desktop.service.NodeWizardService

/** Добавить Cups-комнаты — мост. Переиспользует wizard.createCupsRooms(). */
internal class CupsRoomsRequest {
    /**
     * Suspends until the wizard finishes and returns its String result unchanged.
     */
    suspend operator fun invoke(wizard: NodeWizardService): String =
        wizard.createCupsRooms()
}
