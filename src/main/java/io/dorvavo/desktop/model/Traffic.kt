package io.dorvavo.desktop.model

/** What moves traffic right now: the core's name of the active carrier, null when none. */
data class Traffic(val activeTransport: String? = null)
