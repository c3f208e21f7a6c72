package io.dorvavo.desktop.model

/** Normal forms of the carrier links a node is given. */
object NodeTransports {
    /**
     * Any case, scheme optional. The path after public/ is kept without trailing slashes, query or
     * fragment.
     */
    private val mailru = Regex("""^(?:https?://)?cloud\.mail\.ru/public/([^/?#\s][^?#\s]*?)/*(?:[?#].*)?$""", RegexOption.IGNORE_CASE)
    /**
     * Not anchored, so the 6 to 32 digit meeting id is found inside surrounding text.
     */
    private val telemost = Regex("""(?:https?://)?telemost\.yandex\.ru/j/([0-9]{6,32})""", RegexOption.IGNORE_CASE)

    /** A public Mail.ru Cloud link as "https://cloud.mail.ru/public/…", or null when it is not one. */
    fun cleanMailru(url: String): String? =
        mailru.find(url.trim())?.let { "https://cloud.mail.ru/public/" + it.groupValues[1] }

    /** A Telemost meeting link as "https://telemost.yandex.ru/j/<digits>"; other text comes back trimmed. */
    fun cleanTelemost(url: String): String =
        telemost.find(url)?.let { YandexTelemost.SITE + "j/" + it.groupValues[1] } ?: url.trim()
}
