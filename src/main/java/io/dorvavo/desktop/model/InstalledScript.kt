package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A JS transport installed on this device. [fingerprint] is the hex fingerprint of the author key it
 * is pinned to; [hasSettings] tells that profiles using it carry settings of their own. [pubkeyHex] is
 * that key, [origin] where it was imported from, [updateUrl] the author's update index ("" for none).
 */
@Serializable
data class InstalledScript(
    val id: String,
    val name: String,
    val version: String,
    val enabled: Boolean,
    val official: Boolean,
    val source: ScriptSource,
    val fingerprint: String,
    val hasSettings: Boolean,
    val pubkeyHex: String = "",
    val origin: String = "",
    val updateUrl: String = "",
    val installedAt: Long = 0,
) {
    /** The fingerprint's first 8 bytes as spaced hex pairs, as the import sheet shows it. */
    val shortFingerprint: String get() = fingerprint.chunked(2).take(8).joinToString(" ")
}
