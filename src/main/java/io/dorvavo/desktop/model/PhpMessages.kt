package io.dorvavo.desktop.model

/** Texts about nodes on PHP web hosts, in Russian. */
object PhpMessages {
    /** The text of a [PhpHostingException]; an unknown code shows its [detail], or the code itself. */
    fun failure(code: String, detail: String = ""): String = when (code) {
        "site_unreachable" -> "Сайт ${detail.ifEmpty { "хостинга" }} не отвечает: проверьте адрес"
        "site_not_phpbox" -> "По этому адресу отвечает не нода: проверьте адрес сайта и его папку"
        "site_token" -> "Нода не приняла ключ доступа"
        "site_token_given" -> "Нода не приняла этот ключ доступа: проверьте его"
        else -> detail.ifEmpty { "Хостинг ответил ошибкой: $code" }
    }

    /** What the user should know after an upload; null when the report has nothing to say. */
    fun security(report: List<String>): String? = report.joinToString("\n") {
        // Unknown codes are still shown, with the code itself. An empty report joins to "", which
        // gives null.
        when (it) {
            "plain_ftp" -> "Файлы ушли по FTP без шифрования: смените пароль FTP в панели хостинга"
            "http_site" -> "Сайт открывается без https: ключ доступа ноды идёт по сети открытым текстом"
            "no_htaccess" -> "Хостинг не принял файл защиты папки: данные ноды могут быть видны из браузера"
            else -> "Замечание хостинга: $it"
        }
    }.ifEmpty { null }

    /** The node's state in a few words, lower case. */
    fun nodeStatus(state: PhpNodeState): String = when {
        // Running wins, so an error kept from earlier is not shown while the node relays.
        state.running -> "нода работает"
        state.error.isNotEmpty() -> "нода остановлена: ${state.error}"
        else -> "нода остановлена"
    }
}
