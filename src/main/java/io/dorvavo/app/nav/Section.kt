/*
 * Defines the app's root sections as a serializable enum, each carrying its display title.
 */
package io.dorvavo.app.nav

import kotlinx.serialization.Serializable

/**
 * Корневые разделы приложения.
 */
@Serializable
enum class Section(val title: String) {
    Home("Главная"),
    Servers("Серверы"),
    Share("Поделиться"),
    Settings("Настройки"),
}
