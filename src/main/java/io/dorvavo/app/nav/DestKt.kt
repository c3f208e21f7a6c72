@file:JvmName("DestKt")

package io.dorvavo.app.nav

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
