package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

private val CLOSED_ORDER = setOf("paid", "canceled", "expired", "failed")

/**
 * The saved subscription: an account session (login and device token) or an anonymous key, with
 * what the last document said. Times: [expires] in seconds, [lastRefreshed] in milliseconds.
 */
@Serializable
data class SubscriptionState(
    val kind: SubscriptionKind,
    val endpoint: ServiceEndpoint,
    val deviceToken: String = "",
    val deviceId: String = "",
    val account: AccountInfo? = null,
    val status: String = "",
    val expires: Long = 0,
    val support: String = "",
    val keyUrl: String = "",
    val title: String = "",
    val announce: String = "",
    /** The announcement text the user closed; it shows again once the text changes. */
    val dismissedAnnounce: String = "",
    val updateHours: Int = 6,
    val lastRefreshed: Long = 0,
    val lastError: String? = null,
    val pendingOrder: PendingOrder? = null,
) {
    val active: Boolean get() = status == SubStatus.ACTIVE

    /** Whole days until [expires], a started day counting as one; null once it has passed. */
    fun daysLeft(nowSeconds: Long): Int? =
        if (expires <= nowSeconds) null else ((expires - nowSeconds + 86_399) / 86_400).toInt()

    // The device token is a credential: keep it out of logs.
    override fun toString(): String = "SubscriptionState($kind, ${endpoint.url}, $status)"
}

/** An order for a plan; [paymentUrl] is the service's payment page. */
@Serializable
data class OrderInfo(
    val orderId: String,
    val status: String,
    val paymentUrl: String = "",
    val instructions: String = "",
) {
    val paid: Boolean get() = status == "paid"
    val closed: Boolean get() = status in CLOSED_ORDER
}

/** An order waiting for payment; [createdAt] in milliseconds. */
@Serializable
data class PendingOrder(
    val orderId: String,
    val planId: String,
    val createdAt: Long,
    val paymentUrl: String = "",
)

/** How to pay, as the service words it. */
@Serializable
data class PaymentInfo(val instructions: String = "")

/** The plan of an account; id "trial" marks the trial. */
@Serializable
data class PlanRef(val id: String, val name: String = "")

/** A device signed in to the account; [lastSeen] in seconds. */
@Serializable
data class DeviceInfo(
    val id: String,
    val name: String = "",
    val current: Boolean = false,
    val lastSeen: Long = 0,
)

/** A location in a subscription document: [link] is a share link. */
@Serializable
data class DocProfile(val id: String, val name: String = "", val link: String)

/**
 * Minimal percent-decoder (`%XX`, and `+` as space) used by the invite parser.
 * Malformed escapes pass through literally, never throwing.
 */
internal fun String.percentDecode(): String {
    // Bytes are collected first so that multi-byte UTF-8 escapes like "%D0%9E" decode as one
    // character.
    val out = mutableListOf<Byte>()
    var i = 0
    while (i < length) {
        when (val c = this[i]) {
            '+' -> out += ' '.code.toByte()
            '%' -> {
                val hex = if (i + 2 < length) substring(i + 1, i + 3) else null
                if (hex != null && hex.all { it.isHexDigit() }) {
                    out += hex.toInt(16).toByte()
                    // Skips the two hex digits; the i++ below skips the '%'.
                    i += 2
                } else {
                    out += c.toString().encodeToByteArray().toList()
                }
            }
            else -> out += c.toString().encodeToByteArray().toList()
        }
        i++
    }
    // Invalid UTF-8 becomes replacement characters instead of throwing.
    return out.toByteArray().decodeToString()
}

private fun Char.isHexDigit(): Boolean =
    this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
