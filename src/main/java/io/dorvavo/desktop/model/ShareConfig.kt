package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** What a `dorvavo://v1/` link carries: a node's carriers (the first is the main one) and its key. */
@Serializable
data class ShareConfig(
    val name: String = "",
    val transports: List<ShareTransport> = emptyList(),
    val secret: String = "",
    val stream: Boolean = false,
    val session: Boolean = false,
)
