// Stands in for a shared PHP web host that PhpHostingService uploads nodes to: one folder served over FTP (Apache
// FtpServer, plain FTP, one user) and over HTTP (the JDK's HttpServer), both on 127.0.0.1. The FTP login lands in
// FOLDER, the site is FOLDER/htdocs. Over HTTP a file that describes the node program ("phpbox-node: 1", the app's
// phpnode/node.php) is run: it reads its key from the key file it names, keeps its state in the state file it names,
// answers the app's POSTs (do=check|start|stop|state) with JSON and shows its panel page on GET. Other .php files
// run as empty pages, other files are served as they are, a missing one is the host's placeholder page.
// README, "The web host stand-in".
package io.dorvavo.stubs.webhost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

/** The stand-in host in [dir]: the FTP home is [dir], the site is `dir/htdocs`. */
class WebHost(
    val dir: File,
    val user: String = "site",
    val password: String = "ftp-pass",
    private val ftpPortWanted: Int = 0,
    private val httpPortWanted: Int = 0,
) : AutoCloseable {
    val docroot = File(dir, "htdocs")
    private lateinit var ftp: FtpServer
    private lateinit var ftpFactory: FtpServerFactory
    private lateinit var http: HttpServer

    val ftpPort: Int get() = ftpFactory.listeners.getValue("default").port
    val httpPort: Int get() = http.address.port
    val site: String get() = "http://127.0.0.1:$httpPort"

    fun start(): WebHost {
        docroot.mkdirs()
        ftpFactory = FtpServerFactory().apply {
            addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = ftpPortWanted }.createListener())
            userManager = PropertiesUserManagerFactory().createUserManager().also { users ->
                users.save(BaseUser().also {
                    it.name = user
                    it.password = password
                    it.homeDirectory = dir.absolutePath
                    it.authorities = listOf(WritePermission())
                })
            }
        }
        ftp = ftpFactory.createServer().also { it.start() }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPortWanted), 0).apply {
            createContext("/") { ex -> ex.use { serve(it) } }
            start()
        }
        return this
    }

    override fun close() {
        http.stop(0)
        ftp.stop()
    }

    private fun serve(ex: HttpExchange) {
        val path = URLDecoder.decode(ex.requestURI.rawPath, Charsets.UTF_8).trimStart('/')
        val file = File(docroot, path).let { if (it.isDirectory) File(it, "index.html") else it }
        if (".." in path.split('/') || !file.isFile) {
            return answer(ex, 404, "text/html", "<h1>Сайт ещё не готов</h1><p>Здесь будет ваш сайт.</p>")
        }
        val text = file.readText()
        when {
            // The node program is recognised by its description line and imitated here in Kotlin;
            // the uploaded PHP itself is never run, as it would be on a PHP host.
            text.lines().any { it.trim() == "phpbox-node: 1" } -> Node(file, text).serve(ex)
            // Other PHP files are not executed: they answer 200 with an empty page, where a PHP
            // host would run them.
            file.name.endsWith(".php") -> answer(ex, 200, "text/html", "")
            else -> answer(ex, 200, "text/html", text)
        }
    }

    /** The uploaded node program, as its description file [program] says. */
    private class Node(private val program: File, private val description: String) {
        private fun named(name: String) = File(program.parentFile, description.lines().first { it.startsWith("$name: ") }.substringAfter(": ").trim())
        private val keyFile = named("key")
        private val stateFile = named("state")

        fun serve(ex: HttpExchange) {
            val params = (ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().decodeToString())
                .split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val panel = ex.requestMethod == "GET" || params["panel"] == "1"
            val token = fields(keyFile)["token"]
            if (token == null || params["token"] != token) {
                return if (panel) answer(ex, 403, "text/html", "<h1>Нода не приняла ключ доступа</h1>")
                else reply(ex, 403, mapOf("code" to "token"))
            }
            val state = fields(stateFile).toMutableMap()
            val log = state["log"].orEmpty().split('|').filter { it.isNotEmpty() }.toMutableList()
            when (params["do"]) {
                "check", "state", null -> Unit
                "start" -> {
                    // Rehydrate: take the carrier and room the app gives over whatever the host kept.
                    if (params["rehydrate"] == "1" || state["carrier"].isNullOrEmpty()) {
                        state["carrier"] = params["carrier"].orEmpty()
                        state["room"] = params["room"].orEmpty()
                    }
                    if (state["carrier"].isNullOrEmpty()) {
                        return reply(ex, 400, mapOf("code" to "no_carrier", "error" to "ноде не задан транспорт"))
                    }
                    state["running"] = "1"
                    log += "запущена через ${state["carrier"]}"
                }
                "stop" -> {
                    state["running"] = "0"
                    log += "остановлена"
                }
                else -> return reply(ex, 400, mapOf("code" to "bad_call", "error" to "нода не знает вызов ${params["do"]}"))
            }
            state["log"] = log.takeLast(20).joinToString("|")
            stateFile.writeText("<?php exit; ?>\n" + state.entries.joinToString("") { "${it.key}: ${it.value}\n" })
            val running = state["running"] == "1"
            if (!panel) return reply(ex, 200, mapOf("running" to running))
            val hidden = "<input type=hidden name=token value=\"$token\"><input type=hidden name=panel value=1>"
            answer(
                ex, 200, "text/html",
                "<h1>Нода DorvaVo</h1><p>${if (running) "Работает" else "Остановлена"} · ${state["carrier"].orEmpty()} ${state["room"].orEmpty()}</p>" +
                    "<form method=post>$hidden<button name=do value=start>Запустить</button>" +
                    "<button name=do value=stop>Остановить</button></form><h2>Журнал</h2><pre>${log.joinToString("\n")}</pre>",
            )
        }

        private fun fields(file: File): Map<String, String> =
            if (!file.isFile) emptyMap()
            else file.readLines().filter { ": " in it }.associate { it.substringBefore(": ") to it.substringAfter(": ") }

        private fun reply(ex: HttpExchange, status: Int, fields: Map<String, Any>) = answer(
            ex, status, "application/json",
            buildJsonObject {
                put("phpbox", JsonPrimitive(true))
                fields.forEach { (k, v) -> put(k, if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v.toString())) }
            }.toString(),
        )
    }
}

private fun answer(ex: HttpExchange, status: Int, type: String, body: String) {
    val bytes = body.toByteArray()
    ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val dir = File(args.getOrNull(0) ?: "/tmp/dorvavo-webhost").absoluteFile
    val host = WebHost(dir, ftpPortWanted = args.getOrNull(1)?.toInt() ?: 2121, httpPortWanted = args.getOrNull(2)?.toInt() ?: 8088).start()
    Runtime.getRuntime().addShutdownHook(Thread { host.close() })
    println("Web host stand-in, folder $dir (the site is $dir/htdocs)")
    println("  FTP 127.0.0.1:${host.ftpPort}, user ${host.user}, password ${host.password}, plain FTP only")
    println("  site ${host.site}")
    Thread.currentThread().join()
}
