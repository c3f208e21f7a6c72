package io.dorvavo.app.nav

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.Scene
import androidx.navigation3.scene.SceneStrategy
import androidx.navigation3.scene.SceneStrategyScope

// On wide layouts: if the top entry is a list or detail pane, show the list with its detail (or a placeholder) beside it.
class ListDetailSceneStrategy(
    private val wide: Boolean,
    private val nothingChosen: @Composable (Section) -> Unit,
) : SceneStrategy<Dest> {
    override fun SceneStrategyScope<Dest>.calculateScene(entries: List<NavEntry<Dest>>): Scene<Dest>? {
        // Returning null lets another strategy handle the entries on narrow layouts.
        if (!wide) return null
        val top = entries.lastOrNull() ?: return null
        val section = top.paneSection ?: return null   // not a pane entry
        val list: NavEntry<Dest>
        val detail: NavEntry<Dest>?
        when (top.pane) {
            "list" -> { list = top; detail = null }
            "detail" -> {
                // The detail is on top; its list is the nearest earlier list entry of the same section.
                list = entries.lastOrNull { it.pane == "list" && it.paneSection == section } ?: return null
                detail = top
            }
            else -> return null
        }
        // Everything below the top entry becomes previousEntries.
        return ListDetailScene(section, list, detail, entries.dropLast(1), nothingChosen)
    }
}
