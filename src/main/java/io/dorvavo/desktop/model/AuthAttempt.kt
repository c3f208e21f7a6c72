package io.dorvavo.desktop.model

/**
 * A single in-flight native sign-in. The [verifier] is the secret half of the
 * PKCE pair and must never leave the device; only its [challenge] is sent out.
 * [state] is the anti-CSRF token expected back on the redirect.
 */
class AuthAttempt(
    val state: String,
    val verifier: String,
    val challenge: String,
) {
    /**
     * Redacted — an attempt carries the PKCE verifier, which must stay off
     * every log line.
     */
    override fun toString(): String = "AuthAttempt(…)"
}
