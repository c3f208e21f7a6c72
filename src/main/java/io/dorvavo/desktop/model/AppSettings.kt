package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * Everything the user sets, saved as one JSON file. [socksPort] is the local SOCKS5 port (HTTP is
 * one above); [navState] is the encoded navigation stacks (desktop); [knownHostKeys] maps a host
 * key id to its pinned fingerprint; [debugLevel] is the core's 0..3; [updateCheckedAt] is epoch ms,
 * 0 for never.
 */
@Serializable
data class AppSettings(
    val theme: ThemeMode = ThemeMode.System,
    val experimental: Boolean = false,
    val selectedProfileId: String? = null,
    val mode: ConnectionMode = ConnectionMode.Client,
    val navState: String = "",
    val knownServers: List<KnownServer> = emptyList(),
    val knownHostKeys: Map<String, String> = emptyMap(),
    val fullTunnel: Boolean = false,
    val systemProxy: Boolean = false,
    val autoConnect: Boolean = false,
    val socksPort: Int = 1080,
    val autoUpdate: Boolean = true,
    val updateCheckedAt: Long = 0,
    val skippedUpdate: String? = null,
    val updateChannel: UpdateChannel = UpdateChannel.Stable,
    val developerMode: Boolean = false,
    val coreSource: CoreSource = CoreSource.Bundled,
    val customCorePath: String = "",
    val debugLevel: Int = 0,
    val closeToTray: Boolean = false,
    val exitBackend: ExitBackend = ExitBackend.L4,
    val exitDirectPort: Int = 8443,
    val exitShareHost: String = "",
    val autoUpdateScripts: Boolean = true,
    val logAutoScroll: Boolean = true,
    val maskSensitive: Boolean = true,
)
