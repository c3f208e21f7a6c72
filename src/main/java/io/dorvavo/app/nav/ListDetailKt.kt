@file:JvmName("ListDetailKt")

package io.dorvavo.app.nav

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.NavEntry

/** Whether the content is being shown inside a list-detail pane. */
val LocalInPane = staticCompositionLocalOf { false }

/**
 * The value is null when the key is missing or holds something other than a String.
 */
internal val NavEntry<Dest>.pane: String?
    get() = metadata["dorvavo.pane"] as? String

/**
 * The value is null when the entry has no section or holds something other than a Section.
 */
internal val NavEntry<Dest>.paneSection: Section?
    get() = metadata["dorvavo.section"] as? Section
