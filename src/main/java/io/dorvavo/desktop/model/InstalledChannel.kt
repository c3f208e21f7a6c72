package io.dorvavo.desktop.model

/**
 * One node channel installed on a server: its name, listening [port], access [key] and the
 * systemd state of its service ("active", "failed", "inactive", …).
 */
data class InstalledChannel(
    val channel: String,
    val port: Int,
    val key: String,
    val state: String,
)
