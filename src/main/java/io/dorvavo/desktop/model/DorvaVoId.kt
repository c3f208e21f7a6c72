package io.dorvavo.desktop.model

/**
 * Вход по OAuth-коду с PKCE.
 */
object DorvaVoId {

    /** Адрес реалма по умолчанию. */
    const val ISSUER = "https://id.vendor.example/realms/vendor"

    /** Клиент desktop-приложения. */
    const val DESKTOP_CLIENT = "your-desktop-client-id"

    /** Клиент Android-приложения. */
    const val ANDROID_CLIENT = "your-android-client-id"

    /**
     * Потолок длины кода из возврата.
     */
    private const val MAX_CODE = 512

    /**
     * Ссылка на страницу входа.
     */
    fun authorizeUrl(
        clientId: String,
        redirectUri: String,
        attempt: AuthAttempt,
        issuer: String = ISSUER,
    ): String {
        val query = listOf(
            "client_id" to clientId,
            "response_type" to "code",
            "scope" to "openid",
            "redirect_uri" to redirectUri,
            "state" to attempt.state,
            "code_challenge" to attempt.challenge,
            "code_challenge_method" to "S256",
        )
        val encoded = query.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
        return "${issuer.trimEnd(*charArrayOf())}/protocol/openid-connect/auth?$encoded"
    }

    /**
     * Разбирает адрес возврата со входа и сверяет state.
     */
    fun readReturn(url: String, state: String): AuthAnswer {
        val params = url
            .substringBefore('#')
            .substringAfter('?', "")
            .split('&')
            .filter { it.isNotEmpty() }
            .associate { part ->
                val name = part.substringBefore('=')
                val value = part.substringAfter('=', "")
                decode(name) to decode(value)
            }

        // Чужой state — ответ не на наш запрос.
        if (params["state"] != state) return AuthAnswer.Foreign

        params["error"]?.let { return AuthAnswer.Refused(it) }

        val code = params["code"].orEmpty()
        return when {
            // ответ есть, кода нет, продолжать не на чем
            code.isEmpty() -> AuthAnswer.Foreign
            // Слишком длинный код не принимаем.
            code.length <= MAX_CODE -> AuthAnswer.Code(code)
            else -> AuthAnswer.Foreign
        }
    }

    private const val HEX = "0123456789ABCDEF"
    private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    /**
     * Процентное кодирование по побайтовому UTF-8.
     */
    internal fun encode(value: String): String {
        val out = StringBuilder()
        for (b in value.encodeToByteArray()) {
            val c = b.toInt() and 0xFF
            if (c < 0x80 && c.toChar() in UNRESERVED) {
                out.append(c.toChar())
            } else {
                out.append('%')
                    .append(HEX[c shr 4])
                    .append(HEX[c and 0xF])
            }
        }
        return out.toString()
    }

    /**
     * Обратно из %XX; плюс становится пробелом.
     */
    internal fun decode(value: String): String {
        val out = StringBuilder(value.length)
        val bytes = ArrayList<Byte>()

        fun flush() {
            if (bytes.isNotEmpty()) {
                // partial=false: обрезанная посередине последовательность
                // станет U+FFFD, а не исключением.
                out.append(bytes.toByteArray().decodeToString())
                bytes.clear()
            }
        }

        var i = 0
        while (i < value.length) {
            val escape = value.takeIf { value[i] == '%' && i + 2 < value.length }
                ?.substring(i + 1, i + 3)
                ?.takeIf { hex -> hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }
            if (escape != null) {
                bytes.add(escape.toInt(16).toByte())
                i += 3
                continue
            }
            flush()
            // Голый % без двух шестнадцатеричных цифр идёт в вывод как есть.
            out.append(if (value[i] == '+') ' ' else value[i])
            i++
        }
        flush()
        return out.toString()
    }
}
