package io.dorvavo.app.platform

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Платформенные полосы прокрутки как Compose-примитив.
 */
interface Scrollbars {
    /**
     * Vertical bar bound to a plain ScrollState; the overload below takes LazyListState, so
     * callers pick by state type.
     */
    @Composable
    fun Vertical(state: ScrollState, modifier: Modifier)

    /** Вариант для ленивых списков (`LazyListState`). */
    @Composable
    fun Vertical(state: LazyListState, modifier: Modifier)
}
