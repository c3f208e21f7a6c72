package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Direct subscription invite.
 *
 * Formats:
 * - `dorvavo://sub?u=<encoded-url>&p=<fingerprint64>[&n=<name>]`
 * - `https://host/sub/TOKEN#pin=<fingerprint64>`
 *
 * [name] is an optional, purely cosmetic label.
 */
@Serializable
data class SubscriptionInvite(
    val url: String,
    val pin: String = "",
    val name: String = "",
) {
    val endpoint: ServiceEndpoint
        get() {
            val marker = url.indexOf("/sub/")
            val base = if (marker > 0) url.substring(0, marker) else url
            return ServiceEndpoint(base, pin)
        }

    /**
     * Prints only the base URL, leaving out the token path and the pin.
     */
    override fun toString(): String = "SubscriptionInvite(${endpoint.url})"

    companion object {
        private const val PREFIX = "dorvavo://sub"
        private val HEX = Regex("^[0-9a-f]{64}$")

        /** A cheap syntactic check for invite links. */
        fun looksLike(text: String): Boolean {
            val t = text.trim()
            if (t.startsWith(PREFIX)) return true
            return (t.startsWith("https://") || t.startsWith("http://")) &&
                t.substringBefore('#').substringBefore('?').contains("/sub/")
        }

        fun parse(text: String): SubscriptionInvite? {
            val trimmed = text.trim()
            // The dorvavo form reads u, p and n from its query. The web form reads pin from its
            // fragment and always has an empty name.
            val (rawUrl, rawPin, rawName) = if (trimmed.startsWith(PREFIX)) {
                val q = parseQuery(trimmed.removePrefix(PREFIX).removePrefix("?"))
                Triple(q["u"].orEmpty(), q["p"].orEmpty(), q["n"].orEmpty().trim())
            } else {
                val q = parseQuery(trimmed.substringAfter('#', ""))
                Triple(trimmed.substringBefore('#'), q["pin"].orEmpty(), "")
            }
            val url = rawUrl.trim()
            val scheme = url.substringBefore("://", "")
            val afterScheme = url.substringAfter("://", "")
            val authority = afterScheme.substringBefore('/')
            val hostPort = authority.substringAfterLast('@')
            // A bracketed IPv6 host keeps its brackets, so "[::1]:8443" gives "[::1]"; any other
            // host is cut at its first colon.
            val host = if (hostPort.startsWith("[")) hostPort.substringBefore(']') + "]"
            else hostPort.substringBefore(':')
            val loopback = host == "localhost" || host == "127.0.0.1" || host == "[::1]"
            // No userinfo, no empty host, the token segment must be present,
            // and HTTP is only tolerated for loopback hosts.
            if ((scheme != "https" && !(scheme == "http" && loopback)) || host.isEmpty() ||
                authority.contains('@') || !afterScheme.substringBefore('#').contains("/sub/")
            ) return null
            // "SHA256:AB:CD…" becomes "abcd…"; an empty pin is allowed, but anything else must be
            // exactly 64 lowercase hex digits.
            val pin = rawPin.lowercase().removePrefix("sha256:").replace(":", "").replace(" ", "")
            if (pin.isNotEmpty() && !HEX.matches(pin)) return null
            // Cap the cosmetic name's length.
            val name = rawName.take(80)
            return SubscriptionInvite(url.substringBefore('#'), pin, name)
        }

        /**
         * Parts without '=' are dropped, and only values are percent-decoded; for a repeated key,
         * the last value wins.
         */
        private fun parseQuery(q: String): Map<String, String> =
            q.split('&').filter { it.contains('=') }.associate { pair ->
                pair.substringBefore('=') to pair.substringAfter('=').percentDecode()
            }
    }
}
