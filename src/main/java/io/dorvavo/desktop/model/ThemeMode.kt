package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** The app's colour theme; System follows the OS. */
@Serializable
enum class ThemeMode(val label: String) {
    /**
     * Labels are display text; kotlinx.serialization stores the constant names.
     */
    System("Как в системе"),
    Light("Светлая"),
    Dark("Тёмная"),
}
