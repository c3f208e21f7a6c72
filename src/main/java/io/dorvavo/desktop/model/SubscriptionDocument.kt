package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Публичный документ подписки.
 * Поля необязательны (значения по умолчанию), чтобы отсутствие `expires`/`support` в JSON
 * не ломало парсинг.
 */
@Serializable
data class SubscriptionDocument(
    val version: Int = 1,
    val title: String = "",
    val status: String = "active",
    val expires: Long = 0,
    val updateHours: Int = 6,
    val support: String = "",
    val announce: String = "",
    val profiles: List<DocProfile> = emptyList(),
    /** Перенос на другой сервис (опц.). */
    val service: ServiceMove? = null,
)
