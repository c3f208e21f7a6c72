/*
 * Asks for a core file and, unless the picker returns null, saves the result as customCorePath in
 * settings.
 */
package io.dorvavo.app.settings

import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformServices

internal suspend fun pickCoreFile(
    platform: PlatformServices,
    container: AppContainer,
) {
    platform.pickFile(
        "Файл ядра DorvaVo",
        emptyList(),
    )?.let { picked ->
        container.settings.update { it.copy(customCorePath = picked) }
    }
}
