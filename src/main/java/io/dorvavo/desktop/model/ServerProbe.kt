package io.dorvavo.desktop.model

/**
 * What a fresh SSH login found on the server: how sudo behaves ("password" when it asks for
 * one), the names of the installed node channels and the server's own public [addresses].
 */
data class ServerProbe(val sudo: String, val channels: List<String>, val addresses: Set<String> = emptySet())
