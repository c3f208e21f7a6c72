package io.dorvavo.desktop.model

/** A journal line; [time] is epoch ms and [id] orders lines with the same time. */
data class LogLine(val id: Long, val time: Long, val level: LogLevel, val text: String)
