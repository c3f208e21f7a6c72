package io.dorvavo.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.dorvavo.app.platform.Scrollbars

/** The desktop's visible scrollbars. */
object DesktopScrollbars : Scrollbars {
    /**
     * The bar spans the full height the caller allows; the adapter is remembered per state, so it
     * survives recomposition.
     */
    @Composable
    override fun Vertical(state: ScrollState, modifier: Modifier) {
        VerticalScrollbar(rememberScrollbarAdapter(state), modifier.fillMaxHeight())
    }

    @Composable
    override fun Vertical(state: LazyListState, modifier: Modifier) {
        VerticalScrollbar(rememberScrollbarAdapter(state), modifier.fillMaxHeight())
    }
}
