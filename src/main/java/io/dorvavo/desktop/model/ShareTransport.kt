package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** One carrier in a share link: the core's name for it ([type]) and its value. */
@Serializable
data class ShareTransport(val type: String, val value: String)
