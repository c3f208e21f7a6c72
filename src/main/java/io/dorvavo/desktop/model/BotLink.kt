package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * A bot link: its token, the profile it belongs to, and its last check state.
 */
@Serializable
data class BotLink(
    val token: String,
    val profileId: String,
    val name: String = "",
    val checkedAt: Long = 0L,
    val gone: Boolean = false,
    val account: Boolean = false,
    val status: String = "",
) {
    // The token is left out of the string form.
    override fun toString(): String = "BotLink($profileId, gone=$gone)"
}
