/*
 * Implements BrowserViews with a Page that draws nothing and ignores its page.
 */
package io.dorvavo.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Заглушка: ничего не рисует. */
internal object NoBrowserViews : BrowserViews {
    @Composable
    override fun Page(page: BrowserPage, modifier: Modifier) {
    }
}
