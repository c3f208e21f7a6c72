/*
 * Lays out a list entry and an optional detail entry side by side for one section, with a 1 dp
 * border between them. The list takes a clamped share of the width, and the detail fills the rest;
 * with no detail, the section's placeholder fills that space.
 */
package io.dorvavo.app.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.Scene
import io.dorvavo.app.theme.AppTheme

// List-detail pair: list (32% of the width, clamped to 300..420 dp) left, detail right. A scene that shows two entries side by side.
internal class ListDetailScene(
    private val section: Section,
    private val list: NavEntry<Dest>,
    private val detail: NavEntry<Dest>?,
    override val previousEntries: List<NavEntry<Dest>>,
    private val nothingChosen: @Composable (Section) -> Unit,
) : Scene<Dest> {
    /**
     * The key depends only on the section name, so the list-only and list-with-detail states of
     * one section share a key.
     */
    override val key: Any = "list-detail/${section.name}"
    /**
     * listOfNotNull drops a null detail, so this holds one or two entries.
     */
    override val entries: List<NavEntry<Dest>> = listOfNotNull(list, detail)

    override val content: @Composable () -> Unit = {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // For example, 1000 dp gives 320 dp, 800 dp gives 256 dp raised to 300 dp, and 1500 dp
            // gives 480 dp lowered to 420 dp.
            val listWidth = (maxWidth * 0.32f).coerceIn(300.dp, 420.dp)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(listWidth).fillMaxHeight(), contentAlignment = Alignment.TopStart) { list.Content() }
                Box(Modifier.width(1.dp).fillMaxHeight().background(AppTheme.colors.border))
                // weight(1f) gives this box all the width left after the list and the divider.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    if (detail != null) {
                        // LocalInPane is set to true only for the detail entry, not for the list.
                        CompositionLocalProvider(LocalInPane provides true) { detail.Content() }
                    } else {
                        nothingChosen(section)
                    }
                }
            }
        }
    }
}
