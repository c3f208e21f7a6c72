package io.dorvavo.desktop.model

/** Rules for the saved SSH servers and their pinned host keys. */
object NodeServers {
    /**
     * Key of a host in the pinned host keys, as OpenSSH writes it: the bare host on port 22,
     * otherwise "[host]:port". The host is trimmed, so a login typed with spaces finds its key.
     */
    fun hostKeyId(host: String, port: Int): String =
        if (port == 22) host.trim() else "[${host.trim()}]:$port"

    /** Adds [server] to the end of [known] unless it is already there. */
    fun remember(known: List<KnownServer>, server: KnownServer): List<KnownServer> =
        if (server in known) known else known + server
}
