package io.dorvavo.desktop.model

import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Share links: [PREFIX] followed by the base64url (no padding) of the [ShareConfig]'s JSON.
 * [decode] refuses what it cannot use with an [IllegalArgumentException] whose message is shown to
 * the user.
 */
class ShareLinkCodec {
    /**
     * Unknown keys are ignored, so links that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * No padding, and the base64url alphabet, keep the link free of '+', '/' and '='.
     */
    fun encode(config: ShareConfig): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.encodeToString(config).toByteArray())

    fun decode(link: String): ShareConfig {
        val text = link.trim()
        // Trimmed first, so whitespace around a pasted link is accepted.
        require(text.startsWith(PREFIX)) { "Это не ссылка dorvavo://v1/" }
        val config = try {
            json.decodeFromString<ShareConfig>(String(Base64.getUrlDecoder().decode(text.removePrefix(PREFIX))))
        } catch (e: IllegalArgumentException) {
            // Both a broken base64 body and broken JSON (SerializationException) land here.
            throw IllegalArgumentException("Ссылка повреждена: скопируйте её целиком")
        }
        // At least one carrier must be known. Unknown ones stay in the result and are not removed.
        require(config.transports.any { TransportType.fromCli(it.type) != null }) {
            "В ссылке нет транспорта, который знает эта версия DorvaVo"
        }
        return config
    }

    companion object {
        const val PREFIX = "dorvavo://v1/"
    }
}
