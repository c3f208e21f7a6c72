package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.AuthAttempt
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

/**
 * PKCE pair (S256): a random state, a high-entropy verifier and its SHA-256 challenge. Pure math,
 * no I/O.
 */
object Pkce {

    /**
     * One shared SecureRandom serves every attempt, so verifiers and states stay unpredictable.
     */
    private val random = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun newAttempt(): AuthAttempt {
        // The challenge hashes this verifier string, not the raw random bytes.
        val verifier = token(32) // 43 b64url chars, within RFC 7636's 43-128 window
        return AuthAttempt(state = token(16), verifier = verifier, challenge = challengeOf(verifier))
    }

    /** S256: base64url(no pad) of SHA-256 over the ASCII bytes of [verifier]. */
    fun challengeOf(verifier: String): String =
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /**
     * Encodes bytes unpadded base64url: 32 bytes give 43 chars, 16 bytes give 22.
     */
    private fun token(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.let(b64::encodeToString)
}
