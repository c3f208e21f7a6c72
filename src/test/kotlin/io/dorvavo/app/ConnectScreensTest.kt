package io.dorvavo.app

import io.dorvavo.desktop.await
import io.dorvavo.desktop.freePorts
import io.dorvavo.app.home.HomeModel
import io.dorvavo.app.servers.ThisDeviceModel
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** This device and Home as the container joins them, with the stand-in core (stubs/core). */
class ConnectScreensTest {
    @TempDir lateinit var dir: File

    private val core = File("../stubs/core/dorvavo-core").absolutePath
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val containers = mutableListOf<AppContainer>()
    private var ipcheck: Process? = null

    @AfterEach
    fun end() {
        containers.forEach { it.connection.disconnect() }
        ipcheck?.destroy()
        scope.cancel()
    }

    /** A container over its own data folder, as a second program instance would have. */
    private fun container(name: String): AppContainer {
        System.setProperty("dorvavo.data", File(dir, name).path)
        return AppContainer(DesktopPlatform, scope).also { c ->
            c.settings.update { it.copy(autoUpdate = false) }
            containers += c
        }
    }


    @Test
    fun `this device's link connects a second instance at start, and Home's toggle stops and starts it`() {
        System.setProperty("dorvavo.core", core)
        val ipPort = freePorts()
        ipcheck = ProcessBuilder(core, "ipcheck", "$ipPort").start().also { it.inputStream.bufferedReader().readLine() }
        System.setProperty("dorvavo.outside.api.ipify.org", "http://127.0.0.1:$ipPort")

        val node = container("node")
        val exitPort = freePorts()
        node.settings.update { it.copy(exitDirectPort = exitPort, exitShareHost = "127.0.0.1") }
        val own = Profile(id = "own", name = "Дом", transport = TransportType.DIRECT, value = "", secret = "k".repeat(64))
        node.profiles.upsert(own)
        val device = ThisDeviceModel(node)
        assertEquals(listOf(own), device.choices)
        device.start(own)
        val link = await { node.connection.exitShareLink.value }
        assertEquals(ConnectionMode.Exit to "own", node.settings.settings.value.let { it.mode to it.selectedProfileId })

        // The second instance keeps the link as a profile and connects to it when it starts.
        val client = container("client")
        val socks = freePorts()
        val added = Profile.fromShare(client.shareCodec.decode(link), "added", 0, ProfileSource.Link)
        client.profiles.upsert(added)
        client.settings.update { it.copy(socksPort = socks, selectedProfileId = added.id, autoConnect = true) }
        client.start()
        assertEquals("127.0.0.1", await { client.connection.exitAddress.value as? ExitAddress.Known }.ip)
        val page = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
        Thread {
            page.accept().use { s ->
                s.getInputStream().bufferedReader().readLine()
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".toByteArray())
            }
        }.start()
        val http = URL("http://127.0.0.1:${page.localPort}/").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socks + 1)))
        assertEquals("hello", (http as HttpURLConnection).inputStream.use { it.readAllBytes().decodeToString() })
        page.close()

        val home = HomeModel(client)
        home.toggle()
        assertEquals(ConnectionState.Idle, client.connection.state.value)
        home.toggle()
        assertEquals(ConnectionState.Connected(added, ConnectionMode.Client), await { client.connection.state.value as? ConnectionState.Connected })

        device.stop()
        assertEquals(ConnectionState.Idle, node.connection.state.value)
        assertEquals(ConnectionMode.Client, node.settings.settings.value.mode)
    }
}
