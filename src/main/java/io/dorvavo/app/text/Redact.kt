package io.dorvavo.app.text

/** Hides addresses, links and keys in text shown or copied from the journal. */
object Redact {
    private const val MASK = "•••"

    /**
     * The patterns run in list order on the already masked text. A link is masked whole before the
     * address patterns see its host, and bracketed IPv6 goes before IPv4 for the same reason.
     */
    private val patterns = listOf(
        // dorvavo:// and other links carrying keys
        Regex("""\b[a-z][a-z0-9+.-]*://\S+""", RegexOption.IGNORE_CASE),
        // e-mail addresses and logins
        Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+"""),
        // IPv6 addresses in brackets, with an optional port
        Regex("""\[[0-9a-fA-F.]*:[0-9a-fA-F:.]*](:\d{1,5})?"""),
        // IPv4 addresses, with an optional port
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?\b"""),
        // bare IPv6 addresses: the full form, or a shortened one with "::"
        Regex("""\b([0-9a-f]{1,4}:){7}[0-9a-f]{1,4}\b""", RegexOption.IGNORE_CASE),
        Regex(
            """(?<![\w:])([0-9a-f]{1,4}(:[0-9a-f]{1,4})*::([0-9a-f]{1,4}(:[0-9a-f]{1,4})*)?|::[0-9a-f]{1,4}(:[0-9a-f]{1,4})*)(?![\w:])""",
            RegexOption.IGNORE_CASE,
        ),
        // host:port
        Regex("""\b([a-z0-9-]+\.)+[a-z]{2,}:\d{1,5}\b""", RegexOption.IGNORE_CASE),
        // long hex or base64 secrets (with at least one digit, so long words stay)
        Regex("""(?=[A-Za-z0-9+/_=-]*\d)[A-Za-z0-9+/_=-]{24,}"""),
    )

    /** [text] with every address, link and secret replaced by a mask. */
    fun apply(text: String): String = patterns.fold(text) { acc, re -> re.replace(acc, MASK) }
}
