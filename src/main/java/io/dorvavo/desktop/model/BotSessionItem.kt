package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A session counts as ready only when status is exactly "running" and connectToken is non-empty.
 */
@Serializable
data class BotSessionItem(
    val id: String,
    val status: String,
    val connectToken: String
) {
    // Ready once the session is running and has a connect token.
    val ready: Boolean get() = status == "running" && connectToken.isNotEmpty()
    // connectToken is a credential: leave it out of toString.
    override fun toString(): String = "BotSessionItem($id, $status)"
}
