package io.dorvavo.desktop.model

/** An uploaded node: its access [token] and the codes of its security report (see [PhpMessages.security]). */
data class Deployed(val token: String, val security: List<String>)
