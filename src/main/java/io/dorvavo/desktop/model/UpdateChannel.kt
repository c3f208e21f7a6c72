/*
 * Serializable update channels, each carrying the display label shown to the user.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

@Serializable
enum class UpdateChannel(val label: String) {
    Stable("Основной"),
    Nightly("Ночной"),
}
