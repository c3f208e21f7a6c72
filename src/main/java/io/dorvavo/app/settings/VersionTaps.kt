/*
 * Counts taps in memory and turns on developer mode in the settings repository on the tenth tap,
 * counting down aloud from the fifth.
 */
package io.dorvavo.app.settings

import io.dorvavo.app.text.Fmt
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.service.SettingsRepository

/**
 * Тайное включение режима разработчика: 10 нажатий на версию.
 */
class VersionTaps(private val settings: SettingsRepository) {
    private var taps = 0

    /** Возвращает сообщение для пользователя либо null (без обратной связи). */
    fun tap(): String? {
        // Once the mode is on, taps are not counted.
        if (settings.settings.value.developerMode) return "Режим разработчика уже включён"
        taps++
        val left = TAPS - taps
        return when {
            // The tenth tap gives left 0, so the counter resets and the flag is saved.
            left <= 0 -> {
                taps = 0
                settings.update { it.copy(developerMode = true) }
                "Режим разработчика включён"
            }
            // Taps five to nine report 5 down to 1 remaining, while taps one to four return null.
            left <= 5 -> "Ещё $left ${Fmt.plural(left, "нажатие", "нажатия", "нажатий")} до режима разработчика"
            else -> null
        }
    }

    companion object {
        const val TAPS = 10
    }
}
