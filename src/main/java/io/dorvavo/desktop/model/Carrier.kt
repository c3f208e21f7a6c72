package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** One way to reach a node: the carrier [type] and its [value] (host:port, room or document URL). */
@Serializable
data class Carrier(val type: TransportType, val value: String)
