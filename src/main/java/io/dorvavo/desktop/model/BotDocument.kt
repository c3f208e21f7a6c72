package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A document a manual place runs on. [kind] is "yandex", "mailru", "telemost", "boards" or "cups";
 * [status] is "ok", "unknown", blank or the bot's own words.
 */
@Serializable
data class BotDocument(
    val id: String,
    val kind: String = "",
    val label: String = "",
    val status: String = "",
)
