package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** A server the user has logged in to over SSH: where to call and as whom. Kept in the settings. */
@Serializable
data class KnownServer(val host: String, val port: Int, val user: String)
