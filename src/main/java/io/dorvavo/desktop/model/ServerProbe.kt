package io.dorvavo.desktop.model

/**
 * What a fresh SSH login found on the server: how sudo behaves ("password" when it asks for
 * one), the names of the installed node channels and the server's own public [addresses]; [l3] says
 * what the server lacks for NodeMode.L3 (null: nothing).
 */
data class ServerProbe(
    val sudo: String,
    val channels: List<String>,
    val addresses: Set<String> = emptySet(),
    val l3: String? = null,
)
