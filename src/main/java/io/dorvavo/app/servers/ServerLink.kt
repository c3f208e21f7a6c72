package io.dorvavo.app.servers

import io.dorvavo.desktop.model.KnownServer

/** Stable identity of a server as the user knows it: where to call,
 *  as whom. */
fun serverIdOf(host: String, port: Int, user: String): String =
    "${host.trim()}:$port:${user.trim()}"

/**
 * Same identity as the three-part form: host and user trimmed, port as is.
 */
fun serverIdOf(server: KnownServer): String =
    serverIdOf(server.host, server.port, server.user)
