package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** How this device takes part: as a client of a node, or as the exit node itself. */
@Serializable
enum class ConnectionMode { Client, Exit }
