package io.dorvavo.desktop.model

/** Whether the installer [started], and a message for the user. */
data class InstallResult(val started: Boolean, val message: String? = null)
