package io.dorvavo.app.nav

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.NavEntry

/**
 * Navigation entry metadata marking a destination as the list or the detail
 * pane of a [Section].
 */
object ListDetail {
    /** The metadata keys that [pane] and [paneSection] read. */
    const val PANE = "dorvavo.pane"
    const val SECTION = "dorvavo.section"

    /**
     * The section is stored as the Section value itself, so a cast can read it back without
     * parsing.
     */
    fun list(section: Section): Map<String, Any> = mapOf(PANE to "list", SECTION to section)

    fun detail(section: Section): Map<String, Any> = mapOf(PANE to "detail", SECTION to section)
}

/** Whether the content is being shown inside a list-detail pane. */
val LocalInPane = staticCompositionLocalOf { false }

/**
 * The value is null when the key is missing or holds something other than a String.
 */
internal val NavEntry<Dest>.pane: String?
    get() = metadata[ListDetail.PANE] as? String

/**
 * The value is null when the entry has no section or holds something other than a Section.
 */
internal val NavEntry<Dest>.paneSection: Section?
    get() = metadata[ListDetail.SECTION] as? Section
