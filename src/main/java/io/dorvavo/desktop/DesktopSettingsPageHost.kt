package io.dorvavo.desktop

import com.sun.net.httpserver.HttpServer
import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.service.SettingsPageHost
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The desktop has no embedded browser: a script's settings page is served on 127.0.0.1 and opened in
 * the system browser; what the page posts to `submit` is handed to onSubmit.
 */
object DesktopSettingsPageHost : SettingsPageHost {
    /** A page being served at [url]. */
    class Page(val server: HttpServer, val url: String) : BrowserPage

    override suspend fun open(html: String, onStep: (String) -> Unit, onSubmit: (String) -> Unit): BrowserPage {
        // Port 0 lets the system pick a free port, read back below from server.address. Binding
        // the loopback address keeps the page unreachable from other machines.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Only a POST to /submit reaches onSubmit; any other request, on any path, gets the page's
        // HTML.
        server.createContext("/") { x ->
            val body = if (x.requestMethod == "POST" && x.requestURI.path == "/submit") {
                onSubmit(x.requestBody.readBytes().toString(Charsets.UTF_8))
                "{}".toByteArray()
            } else {
                html.toByteArray()
            }
            x.responseHeaders.add("Content-Type", if (x.requestMethod == "POST") "application/json" else "text/html; charset=utf-8")
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        val page = Page(server, "http://127.0.0.1:${server.address.port}/")
        DesktopPlatform.openUrl(page.url)
        onStep("Страница открыта в браузере: ${page.url}")
        return page
    }

    /**
     * stop(0) closes at once without waiting for exchanges in progress. A page this host did not
     * create is ignored.
     */
    override fun close(page: BrowserPage) {
        (page as? Page)?.server?.stop(0)
    }
}
