@file:JvmName("DestKt")

package io.dorvavo.app.nav

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private val json = Json {
    // Saved JSON with unknown keys still decodes instead of failing.
    ignoreUnknownKeys = true
    // `Dest` subclasses are told apart by a "type" field.
    classDiscriminator = "type"
}

/** The root destination each tab starts on. */
fun rootOf(section: Section): Dest = when (section) {
    // The match has no else branch, so adding a Section fails to compile until it gets a root.
    Section.Home -> Dest.Home
    Section.Servers -> Dest.Servers
    Section.Share -> Dest.Share
    Section.Settings -> Dest.Settings
}

/** The current section and every section's stack, saved between runs. */
@Serializable
data class NavState(
    val section: Section = Section.Home,
    val stacks: Map<Section, List<Dest>> = emptyMap(),
) {
    /** This state as JSON text. */
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        /** The state saved in [text]; null when the text is missing, blank or unreadable. */
        fun decode(text: String?): NavState? =
            if (text.isNullOrBlank()) null else runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
    }
}
