package io.dorvavo.desktop.model

/** Reading cookies of a signed-in account. */
object AccountCookies {
    /** The name and value pairs of a `Cookie:` header such as "a=b; c=d"; "" gives none. */
    fun parseHeader(raw: String): List<Pair<String, String>> =
        raw.split(';').mapNotNull { part ->
            val name = part.substringBefore('=').trim()
            // A part without '=' or without a name is dropped; "a=b=c" gives a to "b=c".
            if (name.isEmpty() || '=' !in part) null else name to part.substringAfter('=').trim()
        }
}
