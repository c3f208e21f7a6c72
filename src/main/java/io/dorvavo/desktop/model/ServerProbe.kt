package io.dorvavo.desktop.model

/**
 * What a fresh SSH login found on the server: how sudo behaves ("password" when it asks for
 * one) and the names of the installed node channels.
 */
data class ServerProbe(val sudo: String, val channels: List<String>)
