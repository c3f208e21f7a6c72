package io.dorvavo.desktop.model

/**
 * The one lookup for every outside address the program names (account service, identity provider,
 * subscription service, release feeds, exit-address check, third-party sites). The JVM system property
 * `dorvavo.outside.<host>` replaces the scheme and host of an address on that host, so runs and tests
 * point it at a local stand-in: `-Ddorvavo.outside.api.github.com=http://127.0.0.1:8085`.
 */
object Outside {
    fun url(address: String): String {
        // With no "://", or with one at the very start, there is no host, and the address comes
        // back unchanged.
        val start = address.indexOf("://").takeIf { it > 0 }?.plus(3) ?: return address
        val end = address.indexOfAny(charArrayOf('/', '?', '#'), start).let { if (it < 0) address.length else it }
        val base = System.getProperty("dorvavo.outside." + address.substring(start, end)) ?: return address
        // Trailing slashes of the replacement are dropped, because the kept rest starts with '/'
        // and would be doubled.
        return base.trimEnd('/') + address.substring(end)
    }
}
