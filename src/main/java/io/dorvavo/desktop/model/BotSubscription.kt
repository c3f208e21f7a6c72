package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** The account's subscription as the bot reports it; [expiresAt] in seconds, 0 = no end. */
@Serializable
data class BotSubscription(
    val isActive: Boolean = false,
    val expiresAt: Long = 0,
    val maxSessions: Int = 0,
    val planName: String = "",
    val trafficUsedBytes: Long = 0,
    val trafficLimitBytes: Long = 0,
)
