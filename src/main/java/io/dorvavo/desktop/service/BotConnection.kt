package io.dorvavo.desktop.service

/** A connection the bot serves behind a connect token, as previewed before adding it. */
data class BotConnection(val name: String)
