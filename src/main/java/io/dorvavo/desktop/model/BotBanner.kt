package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** Banner with Russian and English text; [text] falls back to the other language when one is blank. */
@Serializable
data class BotBanner(
    val id: Long,
    val kind: String = "info",
    val textRu: String = "",
    val textEn: String = "",
) {
    /**
     * Only "en" selects English; any other value, including null-like or unknown codes, gets
     * Russian first. Both blank yields an empty string.
     */
    fun text(lang: String): String = if (lang == "en") {
        textEn.ifBlank { textRu }
    } else {
        textRu.ifBlank { textEn }
    }
}
