package io.dorvavo.desktop.model

/** Rules for the addresses, logins and keys of nodes on PHP web hosts. */
object PhpHosts {
    /** What to know about a known free host, picked by its FTP [host]. */
    class Preset(val host: String, val note: String)

    /** A node's address: its site, and from a node page link also its token, carrier and room. */
    data class NodeAddress(
        val site: String,
        val token: String = "",
        val carrier: TransportType? = null,
        val target: String = "",
    )

    /** The carriers a hosted node can relay through. */
    val carriers: List<TransportType> = listOf(TransportType.CUPSONLINE, TransportType.MAILRU)

    /**
     * Looked up by [presetFor]; hosts not listed here simply have no preset.
     */
    private val presets = listOf(
        Preset(
            "ftpupload.net",
            "InfinityFree: сайт лежит в папке htdocs, логин и пароль FTP есть в панели хостинга. " +
                "Новый сайт начинает открываться не сразу, а иногда через несколько минут.",
        ),
    )

    /**
     * Used with matches(), so the whole token must fit and a single other character fails it.
     */
    private val tokenChars = Regex("[A-Za-z0-9_-]+")

    /** The preset of this FTP host or of a host under it, if there is one. */
    fun presetFor(ftpHost: String): Preset? {
        val host = ftpHost(ftpHost) ?: return null
        /**
         * The leading dot keeps out hosts that only end in the same letters; subdomains of a
         * preset still match.
         */
        return presets.firstOrNull { host == it.host || host.endsWith("." + it.host) }
    }

    /** The bare FTP host from what the user typed ("ftp://Host/dir" → "host"); null when there is none. */
    fun ftpHost(input: String): String? {
        val host = input.trim().lowercase()
            .removePrefix("ftps://").removePrefix("ftp://")
            .substringBefore('/').substringAfterLast('@')
        // Whitespace left inside means this is not one host name.
        return host.takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) }
    }

    /** Everything wrong with an FTP login, first problem first. An empty port means 21. */
    fun ftpProblems(host: String, port: String, user: String, password: String): List<String> = buildList {
        if (ftpHost(host) == null) add("Укажите адрес FTP-сервера")
        // A blank port passes (it means 21). Zero, above 65535 or not a number is refused.
        if (port.isNotBlank() && port.trim().toIntOrNull() !in 1..65535) add("Порт FTP — число от 1 до 65535")
        if (user.isBlank()) add("Укажите логин FTP")
        // isEmpty, not isBlank: a password of spaces is accepted as it is.
        if (password.isEmpty()) add("Укажите пароль FTP")
    }

    /**
     * The site address as the node calls it: scheme (https unless http is given), host and path,
     * without query, fragment or trailing slash. Null when it is not a web address.
     */
    fun siteUrl(input: String): String? {
        // Fragment and query are cut first, so a '?' or '#' never reaches the host check.
        val text = input.trim().substringBefore('#').substringBefore('?')
        val scheme = if ("://" in text) text.substringBefore("://").lowercase() else "https"
        // Only http and https; input without a scheme is taken as https.
        if (scheme != "http" && scheme != "https") return null
        val rest = text.substringAfter("://").trimEnd('/')
        val host = rest.substringBefore('/')
        // A host needs a dot or a port colon, so a bare single word is refused; '@' would mean
        // user info.
        if (host.isEmpty() || host.any { it.isWhitespace() || it == '@' } || ('.' !in host && ':' !in host)) {
            return null
        }
        return "$scheme://$rest"
    }

    /**
     * A site address or a node page link ("https://site/dir/node.php?token=…&carrier=…&room=…",
     * the parameters also after '#'): the site without the page file, and what the link carries.
     */
    fun nodeAddress(input: String): NodeAddress? {
        val text = input.trim()
        val page = text.substringBefore('#').substringBefore('?')
        // A last path part ending in ".php" is the node page, so the site is its folder.
        val site = siteUrl(if (page.substringAfterLast('/').endsWith(".php")) page.substringBeforeLast('/') else page)
            ?: return null
        // Query parameters come before fragment ones, so the query wins when a name is in both.
        val params = text.substringAfter('?', "").substringBefore('#').split('&') + text.substringAfter('#', "").split('&')
        // A missing parameter gives "". Values pass through percentDecode and are then trimmed.
        fun param(name: String) = params.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.percentDecode()?.trim().orEmpty()
        // An empty or unknown carrier name gives a null carrier.
        return NodeAddress(
            site = site,
            token = param("token"),
            carrier = TransportType.fromCli(param("carrier")),
            target = param("room"),
        )
    }

    /** What is wrong with a node's token; it must be given. */
    fun tokenProblem(token: String): String? =
        if (token.isEmpty()) "Укажите ключ доступа ноды" else chosenTokenProblem(token)

    /** What is wrong with a token the user chose; empty lets the upload make one. */
    fun chosenTokenProblem(token: String): String? = when {
        // Empty is allowed here; [tokenProblem] refuses it before calling this.
        token.isEmpty() -> null
        !tokenChars.matches(token) -> "В ключе доступа — только латинские буквы, цифры, «-» и «_»"
        // Length is checked after the characters, so a token with bad characters gets that message
        // first.
        token.length < 16 -> "Ключ доступа — не короче 16 знаков"
        else -> null
    }

    /** The token as shown on screen: its first and last four characters, or only dots when short. */
    fun maskToken(token: String): String =
        if (token.length <= 8) "•".repeat(token.length) else token.take(4) + "••••" + token.takeLast(4)
}
