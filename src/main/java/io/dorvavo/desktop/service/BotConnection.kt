package io.dorvavo.desktop.service

import kotlinx.serialization.Serializable

/**
 * A connection the bot serves behind a connect token, as previewed before adding it; [link] is its
 * `dorvavo://v1/` share link.
 */
@Serializable
data class BotConnection(val name: String, val link: String = "")
