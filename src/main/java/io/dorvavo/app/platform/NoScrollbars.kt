/*
 * Implements Scrollbars with both Vertical overloads left empty, so nothing is drawn.
 */
package io.dorvavo.app.platform

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object NoScrollbars : Scrollbars {
    @Composable
    override fun Vertical(state: ScrollState, modifier: Modifier) {
    }

    /**
     * The lazy-list overload is a no-op as well.
     */
    @Composable
    override fun Vertical(state: LazyListState, modifier: Modifier) {
    }
}
