package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A place (one connection) of the account. [state] is "running", "paused", "free" or the bot's own
 * word; a [manual] place runs on the user's documents. [expiresAt] in seconds, 0 = no end.
 */
@Serializable
data class BotSlot(
    val id: String,
    val alias: String = "",
    val connectionNo: Int = 0,
    val planName: String = "",
    val state: String = "",
    val manual: Boolean = false,
    val needsSetup: Boolean = false,
    val expiresAt: Long = 0,
    val connectToken: String = "",
    val canStart: Boolean = false,
    val canStop: Boolean = false,
)
