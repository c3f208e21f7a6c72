package io.dorvavo.desktop.model

/** A refusal from the bot or from sign-in, with a machine-readable [code] and a message to show. */
class BotException(val code: String, message: String) : Exception(message) {
    /** The bot does not know the thing asked for, e.g. a connection it no longer serves. */
    val notFound: Boolean get() = code == "not_found"
}
