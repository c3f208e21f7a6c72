package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A payment method offered by a bot, with its [id] and [name].
 */
@Serializable
data class BotPaymentMethod(
    val id: String,
    val name: String = "",
) {
    /**
     * Both fields appear in the string form, unlike the token in BotLink.
     */
    override fun toString(): String = "BotPaymentMethod(id=$id, name=$name)"
}
