package io.dorvavo.desktop.model

/** A plain-language journal message made by [ConnectionNarrative]. */
data class Narrated(val level: LogLevel, val text: String)
