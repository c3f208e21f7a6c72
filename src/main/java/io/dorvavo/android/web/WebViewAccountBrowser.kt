/*
 * Implements an Android account browser whose only state is a page flow. `open` clears the WebView
 * cookies, installs the given ones and then publishes a new `WebPage`; `cookies` reads them back.
 * `url`, `history`, `loading` and `closed` all derive from the current page. With no page they
 * fall back to "", a list holding that url, false and true.
 */
package io.dorvavo.android.web

import android.webkit.CookieManager
import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.AccountCookies
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AccountBrowser
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [AccountBrowser] для Android поверх [WebPage]: [open] подготавливает
 * куки в `CookieManager` и открывает страницу, [cookies] читает куки
 * аккаунта обратно в виде map.
 */
class WebViewAccountBrowser : AccountBrowser {

    private val _page = MutableStateFlow<BrowserPage?>(null)
    override val page = _page.asStateFlow()

    /**
     * Any page that is not a `WebPage` is treated as no page.
     */
    private val current: WebPage? get() = _page.value as? WebPage

    override val url: String get() = current?.url ?: ""

    override val history: List<String>
        get() = current?.history?.toList() ?: listOf(url)

    override val loading: Boolean get() = current?.loading ?: false

    override val closed: Boolean get() = current?.closed ?: true

    override suspend fun open(
        kind: AccountKind,
        url: String,
        cookies: Map<String, String>,
        onStep: (String) -> Unit,
    ) {
        // Новый вход: старая страница закрывается, куки заменяются переданными.
        close()
        // `CookieManager` is called on the main thread, and each asynchronous call suspends until
        // its callback fires, so setting cookies always follows the full removal.
        withContext(Dispatchers.Main) {
            val cm = CookieManager.getInstance()
            // ждём завершения удаления кук
            suspendCancellableCoroutine<Unit> { c ->
                cm.removeAllCookies { c.resume(Unit) }
            }
            val origin = "https://${kind.cookieDomain.removePrefix(".")}/"
            for ((name, value) in cookies) {
                suspendCancellableCoroutine<Unit> { c ->
                    cm.setCookie(
                        origin,
                        "$name=$value; Domain=${kind.cookieDomain}; Path=/; Secure; HttpOnly",
                    ) { c.resume(Unit) }
                }
            }
            // Flush runs before the page is created, so the cookies are written before any load.
            cm.flush()
        }
        val page = WebPage(
            initialUrl = url,
            loading = true,
            userAgent = if (kind == AccountKind.Yandex) YANDEX_USER_AGENT else null,
        )
        // The page is published only after the cookies are in place, so observers never see a page
        // without them.
        _page.value = page
    }

    override fun load(url: String) {
        current?.load(url)
    }

    override suspend fun evaluate(script: String): String {
        // Fails with IllegalStateException when no page is open.
        val page = current ?: error("Страница закрыта")
        return page.evaluate(script)
    }

    override suspend fun cookies(kind: AccountKind): Map<String, String> =
        withContext(Dispatchers.Main) {
            val cm = CookieManager.getInstance()
            val result = LinkedHashMap<String, String>()
            // куки собираются со всех URL аккаунта; первое значение имени сохраняется
            for (urlString in kind.cookieUrls) {
                // A null result for a URL with no cookies is parsed as an empty header.
                val raw = cm.getCookie(urlString) ?: ""
                for ((name, value) in AccountCookies.parseHeader(raw)) {
                    // If the first URL yields a=1 and a later one yields a=2, the result keeps
                    // a=1, in first-seen order.
                    result.putIfAbsent(name, value)
                }
            }
            result
        }

    override fun close() {
        val previous = current
        // The flow is cleared before the old page closes; with nothing open, close does nothing
        // else.
        _page.value = null
        if (previous != null) {
            previous.close()
            // куки WebView очищаются вместе с закрытием страницы
            WebPage.clearCookies()
        }
    }

    private companion object {

        /** User-Agent Firefox Desktop для Яндекса. */
        const val YANDEX_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:153.0) " +
                "Gecko/20100101 Firefox/153.0"
    }
}
