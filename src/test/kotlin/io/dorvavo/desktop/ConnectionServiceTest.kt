package io.dorvavo.desktop

import com.sun.net.httpserver.HttpServer
import io.dorvavo.desktop.model.AppSettings
import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionNarrative
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.ConnectionService
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.desktop.service.SettingsRepository
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** ConnectionService with the stand-in core (stubs/core) as its child process. */
class ConnectionServiceTest {
    @TempDir lateinit var dir: File

    /**
     * A path relative to the module directory; the "dorvavo.core" property makes the service start
     * this file.
     */
    private val core = File("../stubs/core/dorvavo-core").absolutePath
    /**
     * Every call throws, so these connection paths must not touch PlatformServices.
     */
    private val platform = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformServices::class.java)) { _, m, _ ->
        error("not used: ${m.name}")
    } as PlatformServices
    private val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The 5-byte length matches the "hello" body.
        createContext("/") { x -> x.sendResponseHeaders(200, 5); x.responseBody.write("hello".toByteArray()); x.close() }
        start()
    }
    private val url = "http://127.0.0.1:${page.address.port}/"
    private val services = mutableListOf<ConnectionService>()
    private var ipcheck: Process? = null

    init {
        System.setProperty("dorvavo.core", core)
    }

    @AfterEach
    fun end() {
        services.forEach { it.disconnect() }
        ipcheck?.destroy()
        page.stop(0)
    }

    /**
     * Each service gets its own settings directory, so the exit and the client do not share
     * settings.
     */
    private fun service(name: String, change: (AppSettings) -> AppSettings): Pair<ConnectionService, SettingsRepository> {
        val settings = SettingsRepository(File(dir, name).apply { mkdirs() }).apply { update(change) }
        return ConnectionService(settings, platform).also { services += it } to settings
    }


    private fun fetch(proxy: Proxy): String =
        (URL(url).openConnection(proxy) as HttpURLConnection).apply { readTimeout = 10_000 }.inputStream.use { it.readAllBytes().decodeToString() }

    /**
     * Counts live child processes whose command line holds the marker; one without a readable
     * command line counts as no match.
     */
    private fun cores(marker: String) =
        ProcessHandle.current().descendants().filter { it.isAlive && marker in it.info().commandLine().orElse("") }.count()

    @Test
    fun `exit node and client end to end, through both proxy ports, switching profiles in place and disconnecting`() {
        val ipPort = freePorts()
        ipcheck = ProcessBuilder(core, "ipcheck", "$ipPort").start().also { it.inputStream.bufferedReader().readLine() }
        // The client's exit address is looked up through the local ipcheck, so it comes back as
        // 127.0.0.1.
        System.setProperty("dorvavo.outside.api.ipify.org", "http://127.0.0.1:$ipPort")

        val exitPort = freePorts()
        val (exit) = service("exit") { it.copy(exitDirectPort = exitPort, exitShareHost = "127.0.0.1") }
        val node = Profile(id = "n", name = "Дом", transport = TransportType.DIRECT, value = "", secret = "k".repeat(64))
        exit.connect(node, ConnectionMode.Exit)
        val link = await { exit.exitShareLink.value }
        assertEquals(ConnectionState.Connected(node, ConnectionMode.Exit), exit.state.value)
        // The client uses the exit's own share link, decoded as any user link would be.
        val profile = Profile.fromShare(ShareLinkCodec().decode(link), "a", 0, ProfileSource.Link)
        assertEquals(listOf(Carrier(TransportType.DIRECT, "127.0.0.1:$exitPort")), profile.carriers)
        assertEquals("Дом" to node.secret, profile.name to profile.secret)

        val socks = freePorts()
        val (client) = service("client") { it.copy(socksPort = socks) }
        client.connect(profile, ConnectionMode.Client)
        assertEquals("127.0.0.1", await { client.exitAddress.value as? ExitAddress.Known }.ip)
        assertEquals(ConnectionState.Connected(profile, ConnectionMode.Client), client.state.value)
        assertEquals("direct", client.traffic.value.activeTransport)
        await { client.logs.value.firstOrNull { it.text.startsWith("Нода подтверждена: трафик идёт через неё, внешний адрес 127.0.0.1") } }
        assertEquals("hello", fetch(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks))))
        // The HTTP proxy listens one port above SOCKS, which is why freePorts checks the pair.
        assertEquals("hello", fetch(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socks + 1))))
        Socket("127.0.0.1", socks + 1).use { s ->
            s.getOutputStream().write("CONNECT 127.0.0.1:${page.address.port} HTTP/1.1\r\n\r\nGET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
            val answer = s.getInputStream().readAllBytes().decodeToString()
            assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello"), answer)
        }

        // Another profile replaces the session: one core, the new profile's.
        val second = profile.copy(id = "b", name = "Второй")
        client.connect(second)
        // The first core has already stopped: exactly one process for this SOCKS port.
        assertEquals(1, cores("client --socks $socks"))
        await { (client.state.value as? ConnectionState.Connected)?.takeIf { it.profile == second } }
        assertEquals("hello", fetch(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks))))

        client.disconnect()
        assertEquals(ConnectionState.Idle, client.state.value)
        assertEquals(0, cores("client --socks $socks"))
        // After disconnect nothing listens on the SOCKS port, so connecting throws.
        assertFailsWith<IOException> { Socket("127.0.0.1", socks).close() }
        assertEquals(null, client.traffic.value.activeTransport)
    }

    @Test
    fun `a session fails with the narrative's text, the core's own error, or the app's when there is no core`() {
        val (client, settings) = service("client") { it.copy(socksPort = freePorts()) }
        // Nothing listens on this port, so the core reports connection refused.
        val absent = Profile(id = "x", transport = TransportType.DIRECT, value = "127.0.0.1:${freePorts()}", secret = "k")
        client.connect(absent, ConnectionMode.Client)
        assertEquals(ConnectionNarrative.explainFatal("[error] connection refused"), await { client.state.value as? ConnectionState.Failed }.message)

        // Third-party carriers are out of the stand-in's reach: its own line is the message.
        client.connect(Profile(id = "m", transport = TransportType.MAILRU, value = "https://cloud.mail.ru/public/x"), ConnectionMode.Client)
        assertTrue("third-party" in await { client.state.value as? ConnectionState.Failed }.message)

        // With a custom source and no file chosen, connect fails at once; the state is read
        // without waiting.
        settings.update { it.copy(coreSource = CoreSource.Custom) }
        client.connect(absent, ConnectionMode.Client)
        assertTrue((client.state.value as ConnectionState.Failed).message.startsWith("Не выбран файл ядра"))
    }
}

/**
 * A blocking version of the poll for non-coroutine tests: 50 ms steps, 30 s limit.
 */
internal fun <T : Any> await(what: () -> T?): T {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        what()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

/** A free port whose next one is free too (SOCKS and HTTP). */
internal fun freePorts(): Int {
    while (true) {
        val port = ServerSocket(0).use { it.localPort }
        // The next port must also bind, since the HTTP proxy takes it.
        if (runCatching { ServerSocket(port + 1).close() }.isSuccess) return port
    }
}
