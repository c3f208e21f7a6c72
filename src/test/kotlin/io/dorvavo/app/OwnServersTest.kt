package io.dorvavo.app

import io.dorvavo.app.nav.Dest
import io.dorvavo.app.servers.LoginForm
import io.dorvavo.app.servers.NodeEditorModel
import io.dorvavo.app.servers.ServerLink
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.freePorts
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.NodeServers
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.stubs.vps.Vps
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Own servers through ServerLink, LoginForm and NodeEditorModel as the screens join them, against the VPS stand-in. */
class OwnServersTest {
    @TempDir lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val core = File("../stubs/core/dorvavo-core").absolutePath
    private lateinit var vps: Vps
    private lateinit var container: AppContainer
    private lateinit var link: ServerLink
    private var ipcheck: Process? = null

    @BeforeEach
    fun setUp() {
        System.setProperty("dorvavo.data", File(dir, "data").path)
        System.setProperty("dorvavo.core", core)
        vps = Vps(File(dir, "vps")).start()
        container = AppContainer(DesktopPlatform, scope)
        // Picks a free SOCKS port for this container.
        container.settings.update { it.copy(socksPort = freePorts(), autoUpdate = false) }
        link = ServerLink(container)
    }

    @AfterEach
    fun end() {
        container.connection.disconnect()
        link.close()
        vps.close()
        ipcheck?.destroy()
        scope.cancel()
        // The api.ipify.org override is set only by the install test, but it is cleared after
        // every test.
        listOf("dorvavo.data", "dorvavo.core", "dorvavo.outside.api.ipify.org").forEach(System::clearProperty)
    }

    private fun form() = LoginForm(link).apply {
        host = "127.0.0.1"
        port = vps.port.toString()
        user = vps.user
    }

    /** Logs in with [setup] and trusts the key it shows; returns the server id. */
    private fun login(setup: LoginForm.() -> Unit): String = runBlocking {
        val form = form().apply(setup)
        // connect() returns the id when the key is already trusted. Null means a host key prompt
        // is waiting, so trust() supplies the id, and "!!" fails the test if it does not.
        form.connect() ?: form.trust()!!
    }

    @Test
    fun `first login asks to trust the key and a changed key is refused`() = runBlocking {
        val form = form().apply { password = vps.password }
        // First contact: connect() returns null and leaves a prompt that is not a mismatch.
        assertNull(form.connect())
        val prompt = assertNotNull(link.hostKeyPrompt)
        assertEquals(vps.fingerprint, prompt.fingerprint)
        assertFalse(prompt.mismatch)
        val id = assertNotNull(form.trust())
        assertTrue(link.hasAccess(id))
        assertEquals("password", link.probe(id)?.sudo)
        assertEquals(vps.password, link.sudo(id), "the login password serves sudo")

        // Closing access makes the next connect() check the host key again.
        link.closeAccess(id)
        val pinned = NodeServers.hostKeyId("127.0.0.1", vps.port)
        // A different fingerprint pinned under the host's key id turns the real key into a
        // mismatch, and no access is granted.
        container.settings.update { it.copy(knownHostKeys = it.knownHostKeys + (pinned to "SHA256:another-server")) }
        assertNull(form.connect())
        assertTrue(assertNotNull(link.hostKeyPrompt).mismatch)
        assertFalse(link.hasAccess(id))
    }

    @Test
    fun `a key with its passphrase logs in and a wrong sudo password installs nothing`() {
        val id = login { key = vps.keyFile.readText(); passphrase = vps.keyPassphrase }
        assertEquals("", link.sudo(id), "a key login has no password to lend sudo")
        // A wrong sudo password must stop install before anything is written to the server or a
        // profile is saved.
        link.setSudo(id, "wrong")
        val model = NodeEditorModel(container, link, id, null, quick = true, scope)
        model.install().also { await { model.busy == null } }
        assertEquals("Нужен пароль sudo: введите его на странице сервера", model.error)
        assertFalse(File(vps.root, "etc/dorvavo").exists())
        assertTrue(container.profiles.profiles.value.isEmpty())

        // A wrong passphrase throws from connect() instead of returning null.
        val wrong = assertFailsWith<NodeWizardException> { runBlocking { form().apply { key = vps.keyFile.readText(); passphrase = "wrong" }.connect() } }
        assertTrue(wrong.message!!.startsWith("Не получилось открыть ключ"), wrong.message)
    }

    @Test
    fun `install runs a verified node, apply moves its port, remove deletes it`() {
        val check = ServerSocket(0).use { it.localPort }
        // Runs the core's ipcheck on a free port and waits for its first output line before
        // pointing the lookup at it.
        ipcheck = ProcessBuilder(core, "ipcheck", "$check").start()
        ipcheck!!.inputStream.bufferedReader().readLine()
        // The api.ipify.org lookup goes to the local checker, so the exit address reads 127.0.0.1.
        System.setProperty("dorvavo.outside.api.ipify.org", "http://127.0.0.1:$check")
        val id = login { password = vps.password }

        val fresh = NodeEditorModel(container, link, id, null, quick = true, scope)
        fresh.install().also { await(90_000) { fresh.busy == null } }
        // Both verifyFailed and error must be null.
        assertNull(fresh.verifyFailed ?: fresh.error)
        assertEquals(Dest.Node(id, "node1"), fresh.done)
        val state = container.connection.state.value
        assertTrue(state is ConnectionState.Connected, "connected through the node: $state")
        assertEquals(ExitAddress.Known("127.0.0.1"), container.connection.exitAddress.value)
        container.connection.disconnect()

        val node = NodeEditorModel(container, link, id, "node1", quick = false, scope)
        node.load().also { await { node.busy == null } }
        assertEquals("active", node.saved?.state)
        val moved = ServerSocket(0).use { it.localPort }
        node.port = "$moved"
        // Only the port was edited, so exactly one change is counted.
        assertEquals(1, node.changes)
        node.apply().also { await(60_000) { node.busy == null } }
        assertNull(node.error)
        assertEquals(moved, node.saved?.port)
        // Throws if nothing listens on the moved port.
        Socket("127.0.0.1", moved).close()
        assertEquals("127.0.0.1:$moved", container.profiles.profiles.value.single().value)

        // Connecting through the node first makes remove() also drop the live connection and the
        // selected profile.
        node.connectHere()
        await { container.connection.state.value is ConnectionState.Connected }
        node.remove().also { await { node.busy == null } }
        assertTrue(node.removed)
        assertEquals(ConnectionState.Idle to null, container.connection.state.value to container.settings.settings.value.selectedProfileId)
        assertFalse(File(vps.root, "etc/dorvavo").exists())
        assertTrue(File(vps.root, "run").list().isNullOrEmpty())
        assertTrue(container.profiles.profiles.value.isEmpty())
        // After a refresh, the server reports no channels left.
        runBlocking { link.refresh(id) }
        assertEquals(emptyList(), link.probe(id)?.channels)
    }

    private fun await(ms: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
