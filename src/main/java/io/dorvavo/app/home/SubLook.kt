package io.dorvavo.app.home

/**
 * A subscription tile's look: the badge word, the copy line, and whether the badge
 * should draw attention.
 */
data class SubLook(val badge: String, val line: String, val attention: Boolean)
