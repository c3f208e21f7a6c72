/*
 * Serializable bot plan whose duration, traffic limit and price all default to zero.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

@Serializable
data class BotPlan(
    val id: String,
    val name: String = "",
    val durationDays: Int = 0,
    val trafficLimitBytes: Long = 0,
    val description: String = "",
    val price: Long = 0,
    val currency: String = "RUB",
) {
    /**
     * Getter-only, so it is recomputed on each read and left out of serialization.
     */
    val priceText: String get() = moneyText(price, currency)
}
