package io.dorvavo.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Фабрика платформенных View как Compose-примитив.
 */
interface BrowserViews {
    /**
     * Renders the given page; the modifier is applied by the platform implementation.
     */
    @Composable
    fun Page(page: BrowserPage, modifier: Modifier)
}
