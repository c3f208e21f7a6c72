package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** An invoice for a place; [payUrl] is the gateway's page, [expiresAt] in seconds (0 = none). */
@Serializable
data class BotInvoice(
    val id: String,
    val status: String = "",
    val amountText: String? = null,
    val expiresAt: Long = 0,
    val payUrl: String = "",
) {
    /**
     * Only the exact words "paid" and "expired" count; any other status leaves both false.
     */
    val paid: Boolean get() = status == "paid"
    val expired: Boolean get() = status == "expired"
}
