package io.dorvavo.desktop.model

/**
 * An SSH login: [password] or the private [key] text (locked with [passphrase]); [hostKey] is the
 * expected host key fingerprint, empty while the host is unknown.
 */
data class SshTarget(
    val host: String,
    val port: Int = 22,
    val user: String,
    val password: String = "",
    val key: String = "",
    val passphrase: String = "",
    val hostKey: String = "",
)
