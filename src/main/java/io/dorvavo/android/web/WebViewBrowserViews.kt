package io.dorvavo.android.web

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.app.platform.BrowserViews

/** Shows a [WebPage] in a WebView. */
object WebViewBrowserViews : BrowserViews {
    @Composable
    override fun Page(page: BrowserPage, modifier: Modifier) {
        // Other BrowserPage kinds draw nothing here.
        if (page !is WebPage) return
        // A new page gets a new WebView.
        key(page) {
            // The factory attaches the new WebView. onRelease detaches and destroys it when it
            // leaves composition or the key changes.
            AndroidView(
                factory = { WebView(it).also(page::attach) },
                modifier = modifier,
                onRelease = page::detach,
            )
        }
    }
}
