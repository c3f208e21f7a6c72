package io.dorvavo.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.app.platform.BrowserViews
import io.dorvavo.app.theme.AppTheme
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.service.AccountBrowser
import java.io.IOException
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/**
 * The desktop [AccountBrowser]: a plain stand-in for a page renderer. It loads pages over HTTP
 * (each address through [Outside]) with its own cookie jar, follows redirects itself, keeps the
 * history and runs page scripts (Rhino) against the page's address. Nothing is drawn: the page is
 * its address and text.
 */
class HttpAccountBrowser : AccountBrowser {
    /** A loaded page. */
    class Page(val url: String, val text: String) : BrowserPage

    private val _page = MutableStateFlow<BrowserPage?>(null)
    override val page = _page.asStateFlow()
    private val current: Page? get() = _page.value as? Page
    /**
     * With SupervisorJob, one failed load does not cancel loads started later through load().
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Cookies by the domain they were set for (a leading "." takes in its subdomains). */
    private val jar = ConcurrentHashMap<String, MutableMap<String, String>>()
    private var onStep: (String) -> Unit = {}
    @Volatile private var open = false

    override val url: String get() = current?.url ?: ""
    /**
     * Holds the addresses where pages ended after redirects, in the order they were shown; open()
     * clears it.
     */
    override val history: List<String> = CopyOnWriteArrayList()
    @Volatile override var loading: Boolean = false
        private set
    override val closed: Boolean get() = !open

    override suspend fun open(kind: AccountKind, url: String, cookies: Map<String, String>, onStep: (String) -> Unit) {
        // Closing first clears the previous page, flag and cookies. The jar then starts with only
        // the given cookies, under the service's cookie domain.
        close()
        jar[kind.cookieDomain] = ConcurrentHashMap(cookies)
        (history as MutableList).clear()
        this.onStep = onStep
        open = true
        // Unlike load(), this waits for the first page, so it (or its error text) is shown when
        // open returns.
        withContext(Dispatchers.IO) { fetch(url) }
    }

    override fun load(url: String) {
        // Nothing is queued after close, and a fetch that finishes after close is dropped in show.
        if (open) work.launch { fetch(url) }
    }

    override suspend fun evaluate(script: String): String {
        // Each call builds a fresh scope holding only the standard objects and location.href.
        // Rhino binds a Context to the thread, so enter and exit pair within this call.
        val page = current ?: error("Страница закрыта")
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            val location = cx.newObject(scope)
            ScriptableObject.putProperty(location, "href", page.url)
            ScriptableObject.putProperty(scope, "location", location)
            return Context.toString(cx.evaluateString(scope, script, page.url, 1, null))
        } finally {
            Context.exit()
        }
    }

    override suspend fun cookies(kind: AccountKind): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // When two hosts hold a cookie of one name, the earlier address in cookieUrls wins.
        for (address in kind.cookieUrls) cookiesFor(URI(address).host).forEach { (name, value) -> result.putIfAbsent(name, value) }
        return result
    }

    override fun close() {
        // open goes false first, so a fetch still in flight drops its result instead of showing
        // it.
        open = false
        _page.value = null
        jar.clear()
    }

    /** Loads [address], following redirects with the jar's cookies, and shows where it ends. */
    private fun fetch(address: String) {
        loading = true
        var target = address
        try {
            // Redirects are followed here rather than by HttpURLConnection, so each hop's
            // Set-Cookie reaches the jar before the next request.
            repeat(MAX_REDIRECTS) {
                onStep("Открываю ${URI(target).host}…")
                val host = URI(target).host
                // Only the connection goes through Outside; cookies still match the target's own
                // host.
                val c = URL(Outside.url(target)).openConnection() as HttpURLConnection
                c.instanceFollowRedirects = false
                c.connectTimeout = 10_000
                c.readTimeout = 20_000
                // For host disk.yandex.ru, both ".yandex.ru" and "disk.yandex.ru" match; the
                // longer domain is applied last, so its value wins. An empty result sends no
                // Cookie header.
                cookiesFor(host).takeIf { it.isNotEmpty() }
                    ?.let { c.setRequestProperty("Cookie", it.entries.joinToString("; ") { e -> "${e.key}=${e.value}" }) }
                val code = c.responseCode
                // Set-Cookie is matched ignoring case, and is stored before any redirect is
                // followed.
                c.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten().forEach { keep(host, it) }
                val location = c.getHeaderField("Location")
                // A 3xx without Location is shown as an ordinary page.
                if (code in 300..399 && location != null) {
                    c.disconnect()
                    target = URI(target).resolve(location).toString()
                } else {
                    // A status of 400 or above reads the error stream. When there is no stream,
                    // the text is empty.
                    val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
                    return show(target, text)
                }
            }
            // Reached only after MAX_REDIRECTS hops without a final page.
            show(target, "Слишком много переадресаций")
        } catch (e: IOException) {
            // Network failures become page text and are not thrown to the caller.
            show(target, "Страница не открылась: ${e.message}")
        } finally {
            loading = false
        }
    }

    private fun show(address: String, text: String) {
        if (!open) return
        (history as MutableList).add(address)
        _page.value = Page(address, text)
        onStep("Открыта страница ${URI(address).host}")
    }

    private fun keep(host: String, header: String) {
        // A Set-Cookie header that does not parse is dropped.
        for (cookie in runCatching { HttpCookie.parse(header) }.getOrDefault(emptyList())) {
            // A cookie without a Domain attribute is kept under the exact host that sent it.
            val cookies = jar.getOrPut(cookie.domain ?: host) { ConcurrentHashMap() }
            // A Max-Age of 0 removes the name from that domain's cookies.
            if (cookie.maxAge == 0L) cookies.remove(cookie.name) else cookies[cookie.name] = cookie.value
        }
    }

    /** The cookies sent to [host]; of two with one name, the one set for the nearer domain. */
    private fun cookiesFor(host: String): Map<String, String> =
        jar.filterKeys { d -> d.removePrefix(".").let { host == it || host.endsWith(".$it") } }
            .entries.sortedBy { it.key.removePrefix(".").length }
            .fold(LinkedHashMap()) { all, (_, cookies) -> all.apply { putAll(cookies) } }

    private companion object {
        const val MAX_REDIRECTS = 10
    }
}

/** Shows an [HttpAccountBrowser] page as what it is here, its address and text; a script's settings page, its address. */
object HttpPageViews : BrowserViews {
    @Composable
    override fun Page(page: BrowserPage, modifier: Modifier) {
        // Only these two page types are drawn; for any other page, nothing is shown.
        val p = page as? HttpAccountBrowser.Page
            ?: (page as? DesktopSettingsPageHost.Page)?.let { HttpAccountBrowser.Page(it.url, "Страница настроек открыта в браузере; если он не открылся, откройте этот адрес") }
            ?: return
        Column(modifier.padding(AppTheme.spacing.l)) {
            Text(p.url, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
            Text(p.text.take(2000), style = AppTheme.type.body, color = AppTheme.colors.text)
        }
    }
}
