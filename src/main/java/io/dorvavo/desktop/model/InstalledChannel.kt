package io.dorvavo.desktop.model

/**
 * One node channel installed on a server: its name, listening [port], access [key] and the
 * systemd state of its service ("active", "failed", "inactive", …); its [mode], the [carriers]
 * besides the direct host:port one, and its script transports ([scripts]).
 */
data class InstalledChannel(
    val channel: String,
    val port: Int,
    val key: String,
    val state: String,
    val mode: NodeMode = NodeMode.L4,
    val carriers: List<Carrier> = emptyList(),
    val scripts: List<NodeScript> = emptyList(),
)
