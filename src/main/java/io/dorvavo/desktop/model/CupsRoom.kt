package io.dorvavo.desktop.model

/** A fresh cups.online room for a hosted node's traffic. */
data class CupsRoom(val url: String)
