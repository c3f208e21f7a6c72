/*
 * Serializable record of an awaited bot invoice, tied to a term code and key.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

@Serializable
data class BotPendingInvoice(
    val termCode: String,
    val key: String,
    val invoice: BotInvoice? = null,
    val gateway: String = "",
) {
    /**
     * True until an invoice exists that is paid or expired; it is getter-only, so it is not
     * serialized.
     */
    val waiting: Boolean get() = invoice == null || (!invoice.paid && !invoice.expired)

    // Leaves the key out of the text form.
    override fun toString(): String = "BotPendingInvoice($termCode, ${invoice?.status})"
}
