package io.dorvavo.desktop.model

/** A saved sign-in to a third-party service: its session cookies, and whether it has run out. */
data class AccountSession(
    val cookies: Map<String, String>,
    val expired: Boolean = false,
)
