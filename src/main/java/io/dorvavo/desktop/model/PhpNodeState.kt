package io.dorvavo.desktop.model

/** What a node on a PHP web host reports: whether it relays, and its last error. */
data class PhpNodeState(val running: Boolean = false, val error: String = "")
