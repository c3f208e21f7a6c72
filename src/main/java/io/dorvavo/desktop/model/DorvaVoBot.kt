package io.dorvavo.desktop.model

/**
 * Константы бота и разбор ссылок подключения.
 */
object DorvaVoBot {

    const val USERNAME = "sample_bot"

    const val CHAT_URL = "https://t.me/sample_bot"

    /** Хост ссылки подключения. */
    const val LINK_HOST = "link.vendor.example"

    /** Адрес API. */
    const val API = "https://api.vendor.example"

    const val EMAIL_ACCOUNT_IDS = 10_000_000_000_000_000L

    private val TOKEN = Regex("[A-Za-z0-9_-]{16,64}")

    /**
     * Достаёт токен из ссылки подключения; null, если это не она.
     */
    fun connectToken(text: String): String? {
        val link = text.trim()
            .substringBefore('#')
            .substringBefore('?')
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd(*charArrayOf())

        val token = when {
            link.startsWith("$LINK_HOST/") -> link.removePrefix("$LINK_HOST/")
            else -> return null
        }

        return token.takeIf { TOKEN.matches(it) }
    }

    /** Похоже ли вставленное на ссылку подключения, а не на мусор. */
    fun looksLike(text: String): Boolean = connectToken(text) != null

    /** Ссылка подключения для токена. */
    fun linkOf(token: String): String = "https://$LINK_HOST/$token"
}

/**
 * Сумма в копейках текстом: тысячи через пробел, копейки после запятой,
 * если они есть.
 */
fun moneyText(minor: Long, currency: String = ""): String {
    val whole = (minor / 100).toString()
        .reversed()
        .chunked(3)
        .joinToString(" ")
        .reversed()

    val kop = minor % 100

    return if (kop == 0L) "$whole ${currency.ifEmpty { "" }}"
    else "$whole,${kop.toString().padStart(2, '0')} ${currency.ifEmpty { "" }}"
}

/**
 * Подпись аккаунта по способу входа.
 */
fun BotSession.accountLabel(): String =
    if (viaTelegram) "Telegram, id $userId" else "по почте, № $userId"
