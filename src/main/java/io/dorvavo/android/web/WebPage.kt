package io.dorvavo.android.web

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dorvavo.app.platform.BrowserPage
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * An account page on Android: its address, history and loading state, kept while [WebViewBrowserViews] shows it
 * in a [WebView].
 */
class WebPage(initialUrl: String, loading: Boolean, private val userAgent: String?) : BrowserPage {
    /**
     * url, loading and closed are written from the WebView callbacks on the main thread and may be
     * read from other threads.
     */
    @Volatile var url = initialUrl
        private set
    /** The addresses the page went through, first to last. */
    val history = mutableListOf(initialUrl)
    @Volatile var loading = loading
        private set
    @Volatile var closed = false
        private set

    /** The WebView showing the page; null while none does. */
    private val view = MutableStateFlow<WebView?>(null)

    /** Takes [web] for this page: JavaScript on, the page's user agent, and the current address loaded. */
    fun attach(web: WebView) {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        userAgent?.let { web.settings.userAgentString = it }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, address: String, favicon: android.graphics.Bitmap?) {
                loading = true
                url = address
                // A reload of the same address adds nothing. Going back to an earlier address
                // appends it again.
                if (history.lastOrNull() != address) history += address
            }

            override fun onPageFinished(view: WebView, address: String) {
                loading = false
                url = address
            }
        }
        // The stored address is loaded on every attach, so a page given a new view resumes where
        // it was.
        web.loadUrl(url)
        view.value = web
    }

    /** Lets [web] go when its view leaves the screen. */
    fun detach(web: WebView) {
        // Clears the view only if it is still this one. A newer WebView attached in the meantime
        // stays.
        view.compareAndSet(web, null)
        web.destroy()
    }

    fun load(url: String) {
        this.url = url
        // With no view attached only the address is kept; the next attach loads it.
        view.value?.loadUrl(url)
    }

    /** Runs [script] once the page is shown; its result as JSON text. */
    suspend fun evaluate(script: String): String {
        // Suspends until some WebView is attached.
        val web = view.filterNotNull().first()
        // WebView calls must run on the main thread.
        return withContext(Dispatchers.Main) {
            // A null result is handed on as the JSON text "null".
            suspendCancellableCoroutine { c -> web.evaluateJavascript(script) { c.resume(it ?: "null") } }
        }
    }

    fun close() {
        closed = true
        view.value?.stopLoading()
    }

    companion object {
        /** Empties the WebView cookie store. */
        fun clearCookies() {
            CookieManager.getInstance().run {
                // A null callback means nothing waits for the removal. flush then writes the
                // emptied store to storage.
                removeAllCookies(null)
                flush()
            }
        }
    }
}
