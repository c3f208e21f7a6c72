package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A logged-in session for the connected bot. [token] is the session
 * credential and [expiresAt] marks when it runs out.
 */
@Serializable
data class BotSession(
    val token: String,
    val userId: Long = 0,
    val username: String = "",
    val expiresAt: Long = 0
) {
    // Telegram user ids are positive and well under 10^16.
    val viaTelegram: Boolean get() = userId in 1 until DorvaVoBot.EMAIL_ACCOUNT_IDS

    // The token is a credential: keep it out of logs and error strings.
    override fun toString(): String = "BotSession(${userId})"
}
