package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * The "service move" invitation as the desktop wallet receives it: a service
 * [url] plus an optional transport-trust [pin] for the homeserver.
 */
@Serializable
data class ServiceMove(val url: String, val pin: String = "") {
    /**
     * Split this move into the [ServiceEndpoint] the wallet actually talks to.
     *
     * The URL is checked against a hard allowlist:
     *
     * - `https`, or `http` ONLY for a known local host;
     * - a non-empty host;
     * - no userinfo (so existing client credentials can never be forwarded to
     *   a host the sender chose);
     * - no query `?` and no fragment `#`;
     * - the pin, if present, must match the expected pin shape.
     *
     * Returns null when any check fails: the wallet then refuses to use an
     * endpoint it cannot fully trust.
     */
    fun endpoint(): ServiceEndpoint? {
        val base = url.trim().trimEnd(*charArrayOf())
        val scheme = base.substringBefore("://", "")
        val afterScheme = base.substringAfter("://", "")
        val authority = afterScheme.substringBefore('/')
        // IPv6 literals keep their brackets (`[::1]`), so a `:port` suffix is
        // only ever looked for OUTSIDE them.
        val host =
            if (authority.startsWith("[")) {
                "${authority.substringBefore(']')}]"
            } else {
                authority.substringBefore(':')
            }
        if (host.isEmpty()) return null
        // userinfo would make `host` a different machine than `authority`
        if (authority.contains('@')) return null
        // no query or fragment allowed
        if (base.contains('?') || base.contains('#')) return null
        if (scheme != "https" && !(scheme == "http" && LOCAL_HOSTS.contains(host))) return null
        // an empty pin is accepted; a non-empty one must have the exact expected shape
        val normalizedPin = pin.trim().lowercase()
        if (normalizedPin.isNotEmpty() && !HEX64.matches(normalizedPin)) return null
        return ServiceEndpoint(url = base, pin = normalizedPin)
    }

    private companion object {
        val HEX64 = Regex("^[0-9a-f]{64}$")
        val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")
    }
}
