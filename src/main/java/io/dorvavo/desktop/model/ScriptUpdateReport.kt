package io.dorvavo.desktop.model

/**
 * Outcome of checking, applying or rolling back a script update. [available] means [latest] is newer
 * than [current]; [installed] that [latest] is now in place; [blocked] / [failed] carry a [code] that
 * [ScriptUpdateMessages.failure] explains. [wireBreak] marks a change of the wire format.
 */
data class ScriptUpdateReport(
    val current: String = "",
    val latest: String = "",
    val available: Boolean = false,
    val installed: Boolean = false,
    val blocked: Boolean = false,
    val failed: Boolean = false,
    val code: String = "",
    val notes: String = "",
    val wireBreak: Boolean = false,
    val official: Boolean = false,
)
