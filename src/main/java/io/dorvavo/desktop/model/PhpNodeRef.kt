package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/** Where a profile's node runs on a PHP web host: the site address and the node's access token. */
@Serializable
data class PhpNodeRef(val siteUrl: String, val token: String)
