/*
 * Builds the Russian status texts shown to the user about the connection, each as a Narrated
 * pairing a LogLevel with a message. One group of methods reports the tunnel coming up and the
 * result of the external address check: whether traffic through the node was confirmed, and if
 * not, why. The other group turns raw core log lines into readable messages. All of these match
 * keywords against lowercased text, and the first matching branch wins. Text that is not
 * recognised yields null, or for check failures the raw error text.
 */
package io.dorvavo.desktop.model

/**
 * Понятные пользователю тексты о состоянии связи для лога и сводки.
 */
object ConnectionNarrative {

    // ---- Полезные лог-сообщения (что происходит на пути) ----

    fun linkUp(mode: ConnectionMode, carriers: List<String>): Narrated =
        if (mode == ConnectionMode.Exit) {
            // In Exit mode the carriers list is ignored, because the node only waits for clients
            // and has no path of its own to describe.
            Narrated(LogLevel.Success, "Нода запущена и ждёт клиентов")
        } else {
            // Blank carriers are dropped, so ["a", "", "b"] gives "a, b". If every carrier is
            // blank, via is empty and the whole parenthetical is left out.
            val via = carriers.filter { it.isNotBlank() }.joinToString(", ")
            Narrated(LogLevel.Info, "Канал до ноды поднят" + (if (via.isNotEmpty()) " (через $via)" else "") +
                ". Проверяю, что трафик идёт через неё…")
        }

    /**
     * Канал до ноды поднят, но проверить из приложения, что трафик идёт через ноду,
     * нельзя: пользователю предлагается проверить внешний адрес вручную.
     */
    fun linkUpUnchecked(carriers: List<String>): Narrated {
        // The carriers are filtered the same way as in linkUp, but the level is Success because no
        // automatic check follows this message.
        val via = carriers.filter { it.isNotBlank() }.joinToString(", ")
        return Narrated(
            LogLevel.Success,
            "Канал до ноды поднят" + (if (via.isNotEmpty()) " (через $via)" else "") +
                ". Проверить адрес из приложения нельзя: откройте в браузере " +
                "api.ipify.org, там должен быть адрес ноды",
        )
    }

    /**
     * The elapsed time is formatted by seconds, so 1234 ms reads as "1.2".
     */
    fun nodeConfirmed(ip: String, millis: Long): Narrated =
        Narrated(LogLevel.Success, "Нода подтверждена: трафик идёт через неё, внешний адрес $ip (ответ за ${seconds(millis)} с)")

    /**
     * Канал до ноды поднят, но подтвердить, что трафик идёт через неё, не удалось:
     * понятная причина и что проверить.
     */
    fun nodeNotConfirmed(rawReason: String?): List<Narrated> = listOf(
        Narrated(
            LogLevel.Warning,
            "Канал до ноды поднят, но трафик через неё не проходит: " +
                explainCheckFailure(rawReason),
        ),
        Narrated(
            LogLevel.Warning,
            "Что проверить: запущена ли нода и не закончился ли у неё срок, " +
                "есть ли интернет на этом компьютере, не нужна ли проверка (капча) " +
                "в окне приложения. Если не помогает, нажмите «Отключить» и " +
                "подключитесь заново",
        ),
    )

    /**
     * Человеческое объяснение неудачной проверки адреса по тексту ошибки.
     * Порядок веток важен: срабатывает первая совпавшая. Нераспознанная ошибка
     * возвращается как есть, обрезанной до 160 символов.
     */
    fun explainCheckFailure(raw: String?): String {
        // Lowercasing makes every keyword below case-insensitive, and orEmpty turns null into "",
        // which the blank branch answers.
        val e = raw.orEmpty().lowercase()
        // Branch order decides overlapping texts: "connection reset: timeout" is reported as a
        // timeout, and "SSLHandshakeException" falls into the TLS branch rather than any later
        // one.
        return when {
            // A null raw value always ends here, so raw is non-null by the time the else branch
            // applies !! to it.
            e.isBlank() -> "нет ответа"
            "timed out" in e || "timeout" in e || "deadline" in e ->
                "нет ответа за отведённое время. Нода не отвечает или канал перегружен"
            "refused" in e || "connection reset" in e ->
                "локальный прокси ядра закрыт или нода сбросила соединение"
            "unknownhost" in e || "no such host" in e || "nodename nor servname" in e ||
                "name resolution" in e ->
                "не находятся адреса сайтов (DNS через туннель не работает)"
            "ssl" in e || "certificate" in e || "pkix" in e || "handshake" in e ->
                "ошибка защищённого соединения (TLS): трафик по пути могут подменять"
            "unreachable" in e || "no route" in e ->
                "нет маршрута до ноды (проверьте интернет)"
            "неожиданный ответ" in e ->
                "сервис проверки адреса ответил не так, как ждали (возможно, страница-заглушка)"
            else -> raw!!.trim().take(160)
        }
    }

    /**
     * Переводит строку лога ядра в понятное сообщение или возвращает null,
     * если строка не распознана.
     */
    fun readCoreLine(line: String): Narrated? {
        // The lowercased line is searched for substrings, and the first branch that matches wins.
        // For example, a line containing both "running as client" and "captcha required" yields
        // only the client message.
        val t = line.lowercase()
        return when {
            "authenticated peer" in t ->
                Narrated(LogLevel.Success, "Нода ответила и подтвердила ключ шифрования: канал защищён")
            "transport encryption: aes-256-gcm enabled" in t ->
                Narrated(LogLevel.Info, "Шифрование включено (AES-256-GCM)")
            "falling back to classic" in t ->
                Narrated(LogLevel.Warning, "Нода не ответила на новое рукопожатие, ядро перешло на классический режим. Для старой ноды это нормально; если связи нет, нода выключена или недоступна")
            "tunnel active" in t ->
                Narrated(LogLevel.Success, "Весь трафик компьютера теперь идёт через тоннель")
            "running as exit node" in t ->
                Narrated(LogLevel.Info, "Ядро запущено как нода и ждёт клиентов")
            "running as client" in t ->
                Narrated(LogLevel.Info, "Ядро запущено как клиент и ждёт ответа ноды")
            "captcha required" in t ->
                Narrated(LogLevel.Warning, "Площадка просит пройти проверку (капча). Откройте окно проверки в приложении: пока её не пройти, связи не будет")
            else -> null
        }
    }

    /**
     * Понятное объяснение ошибки ядра по строке лога. Рассматриваются только строки
     * с «[error]» или «fatal»; для остальных и для нераспознанных ошибок — null.
     */
    fun explainFatal(line: String): String? {
        val t = line.lowercase()
        // Only lines with "[error]" or "fatal" get past this gate. A line mentioning "connection
        // refused" without either marker returns null.
        if ("[error]" !in t && "fatal" !in t) return null
        // Refused is tested before timeout, so a line containing both is explained as a refusal.
        return when {
            "connection refused" in t ->
                "Нода отказала в соединении: она выключена или её порт закрыт"
            "i/o timeout" in t || "deadline exceeded" in t ->
                "Нода не отвечает: время ожидания вышло. Проверьте, что нода запущена и есть интернет"
            "no such host" in t ->
                "Не находится адрес ноды или сервиса (DNS). Проверьте интернет и адрес"
            "x509" in t || "certificate" in t ->
                "Ошибка сертификата при защищённом соединении: проверьте дату на компьютере и сеть"
            "401" in t || "403" in t || "unauthorized" in t ->
                "Площадка отклонила вход (401/403): войдите в аккаунт площадки заново"
            else -> null
        }
    }

    private fun seconds(millis: Long): String {
        // Milliseconds are truncated to tenths of a second with a floor of 1. So 0 or 50 ms shows
        // "0.1", 1234 ms shows "1.2", and 10500 ms shows "10.5".
        val tenths = (millis / 100).coerceAtLeast(1)
        // The tenths are split into a whole part and one decimal digit, so 105 becomes "10.5".
        return "${tenths / 10}.${tenths % 10}"
    }
}
