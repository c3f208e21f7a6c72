// Stands in for the third-party sites the app signs in to and makes carrier documents with (Accounts,
// HttpAccountBrowser), one server for all their hosts:
//   GET  /auth                (passport.yandex.ru)  the Yandex sign-in page: signs in at once, sets ya_session
//   GET  /login               (account.mail.ru)     the Mail.ru sign-in page: sets mr_session
//   GET  /signin              (web.max.ru)          the MAX sign-in page: sets max_session
//   GET  /session             (each sign-in host)   the login of the session cookie sent, else 401
//   POST /documents name=N    (disk.yandex.ru, cloud.mail.ru)  a new document of the session's service: its link
//   GET  /d/ID, /public/ID/N  (disk.yandex.ru, cloud.mail.ru)  200 for a document made here, else 404
//   GET  /                    (telemost.yandex.ru)  with a Yandex session: a new meeting, a redirect to /j/DIGITS
//   POST /api/rooms           (cups.online)         new rooms, as a node's server asks for them: their link
//   POST /web/rooms           (www.avito.ru)        the same for Avito
//   POST /boards/create       (yandex.ru)           a new board: its link
// Links name the real hosts, as the sites do; the program reaches all of them here through
// -Ddorvavo.outside.<host>=http://127.0.0.1:PORT for each host above.
//
// By hand (README, "The third-party sites stand-in"): AccountSitesKt --port PORT [--login NAME]
package io.dorvavo.stubs.accounts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap

/** What the anonymous POST pages make: the start of the new link. */
private val MADE = mapOf(
    "/api/rooms" to "https://cups.online/r/",
    "/web/rooms" to "https://www.avito.ru/rooms/",
    "/boards/create" to "https://yandex.ru/boards/",
)

/** The hosts this stand-in serves. */
val HOSTS = listOf("passport.yandex.ru", "disk.yandex.ru", "telemost.yandex.ru", "account.mail.ru", "cloud.mail.ru", "web.max.ru", "cups.online", "www.avito.ru", "yandex.ru")

class AccountSites(port: Int = 0, private val login: String = "user") : AutoCloseable {
    /** Session token by its cookie value: the cookie name and the login. */
    private val sessions = ConcurrentHashMap<String, Pair<String, String>>()
    /** Links of the documents, rooms and boards made here. */
    val documents: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { x ->
            val path = x.requestURI.path
            val session = cookies(x).firstNotNullOfOrNull { (name, value) -> sessions[value]?.takeIf { it.first == name } }
            when {
                path == "/auth" -> signIn(x, "ya_session")
                path == "/login" -> signIn(x, "mr_session")
                path == "/signin" -> signIn(x, "max_session")
                path == "/session" -> if (session == null) answer(x, 401, "no session") else answer(x, 200, session.second)
                path == "/documents" && x.requestMethod == "POST" -> {
                    val name = URLDecoder.decode(x.requestBody.readBytes().decodeToString().substringAfter("name="), Charsets.UTF_8)
                    val link = when (session?.first) {
                        "ya_session" -> "https://disk.yandex.ru/d/${token(8)}"
                        "mr_session" -> "https://cloud.mail.ru/public/${token(4)}/$name"
                        else -> return@createContext answer(x, 401, "no session")
                    }
                    documents += link
                    answer(x, 200, link)
                }
                x.requestMethod == "POST" && path in MADE ->
                    answer(x, 200, (MADE.getValue(path) + token(6)).also { documents += it })
                path.startsWith("/d/") || path.startsWith("/public/") ->
                    if (documents.any { it.endsWith(path) }) answer(x, 200, "document") else answer(x, 404, "no document")
                path == "/" && session?.first == "ya_session" -> {
                    x.responseHeaders.add("Location", "/j/" + (1..12).joinToString("") { "${random.nextInt(10)}" })
                    answer(x, 302, "")
                }
                path == "/" || path.startsWith("/j/") -> answer(x, 200, "Телемост")
                else -> answer(x, 404, "Not Found")
            }
        }
        server.start()
    }

    /** A sign-in page that signs in as soon as it is opened. */
    private fun signIn(x: HttpExchange, cookie: String) {
        val value = token(16)
        sessions[value] = cookie to login
        // The session cookie is set on a plain GET with no credentials asked, unlike real sign-in
        // pages. Every session gets the one login passed to the constructor.
        x.responseHeaders.add("Set-Cookie", "$cookie=$value; Path=/; HttpOnly")
        answer(x, 200, "Вы вошли как $login")
    }

    private fun cookies(x: HttpExchange): List<Pair<String, String>> =
        x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.filter { '=' in it }
            .map { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    private fun token(bytes: Int): String = HexFormat.of().formatHex(ByteArray(bytes).also(random::nextBytes))

    private fun answer(x: HttpExchange, status: Int, text: String) {
        val body = text.toByteArray()
        x.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val sites = AccountSites(opts["port"]?.toInt() ?: 0, opts["login"] ?: "user")
    println("third-party sites stand-in on 127.0.0.1:${sites.port}; start the program with")
    println(HOSTS.joinToString(" ") { "-Ddorvavo.outside.$it=http://127.0.0.1:${sites.port}" })
}
