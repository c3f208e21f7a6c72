package io.dorvavo.app.nav

/**
 * Navigation entry metadata marking a destination as the list or the detail
 * pane of a [Section].
 */
object ListDetail {
    /**
     * The getters in ListDetailKt read these same keys as string literals, so the two must be
     * changed together.
     */
    const val PANE = "dorvavo.pane"
    const val SECTION = "dorvavo.section"

    /**
     * The section is stored as the Section value itself, so a cast can read it back without
     * parsing.
     */
    fun list(section: Section): Map<String, Any> = mapOf(PANE to "list", SECTION to section)

    fun detail(section: Section): Map<String, Any> = mapOf(PANE to "detail", SECTION to section)
}
