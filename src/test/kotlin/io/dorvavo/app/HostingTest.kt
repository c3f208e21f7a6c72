package io.dorvavo.app

import io.dorvavo.app.nav.Dest
import io.dorvavo.app.servers.HostingNodeModel
import io.dorvavo.app.servers.HostingSetupModel
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.model.FtpTarget
import io.dorvavo.desktop.model.PhpMessages
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.stubs.webhost.WebHost
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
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

/** Nodes on a PHP web host through HostingSetupModel and HostingNodeModel as the screens join them, against the web host stand-in. */
class HostingTest {
    @TempDir lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var host: WebHost
    private lateinit var container: AppContainer

    @BeforeEach
    fun setUp() {
        // Each test gets its own data folder and core path, set before AppContainer is built;
        // end() clears both again.
        System.setProperty("dorvavo.data", File(dir, "data").path)
        System.setProperty("dorvavo.core", File("../stubs/core/dorvavo-core").absolutePath)
        host = WebHost(File(dir, "host")).start()
        container = AppContainer(DesktopPlatform, scope)
        // ServerSocket(0) takes a free port from the OS and releases it at once, so runs do not
        // clash on the SOCKS port.
        container.settings.update { it.copy(socksPort = ServerSocket(0).use { s -> s.localPort }, autoUpdate = false) }
    }

    @AfterEach
    fun end() {
        // The connection goes first, then the host, then the scope that the models' work runs on.
        container.connection.disconnect()
        host.close()
        scope.cancel()
        listOf("dorvavo.data", "dorvavo.core").forEach(System::clearProperty)
    }

    /**
     * Empty when the state file is missing, so the "in" checks below fail instead of throwing.
     */
    private fun state() = File(host.docroot, "node-state.php").takeIf { it.isFile }?.readText().orEmpty()

    @Test
    fun `a wrong folder offers the site folder, the node installs, stops and starts, and removal deletes it`() {
        val setup = HostingSetupModel(container, scope).apply {
            ftpHost = "127.0.0.1"
            ftpPort = "${host.ftpPort}"
            ftpUser = host.user
            ftpPassword = host.password
            plainFtp = true
            site = host.site
        }
        // install() starts work on the scope; busy is polled until it clears.
        setup.install().also { await { setup.busy == null } }
        // The first attempt misses the site folder, so the model reports an error and offers
        // "htdocs".
        assertEquals(listOf("htdocs"), setup.folderChoices)
        assertNotNull(setup.error)

        // Uploading and starting the node takes longer, hence the 60 s limit.
        setup.chooseFolder("htdocs").also { await(60_000) { setup.busy == null } }
        assertNull(setup.error)
        // Exactly these four files, and no others, are left in the site folder.
        assertEquals(setOf(".htaccess", "node.php", "node-key.php", "node-state.php"), host.docroot.list()!!.toSet())
        assertTrue("running: 1" in state() && "carrier: cupsonline" in state())
        assertTrue(setup.securityNote!!.let { "без шифрования" in it && "без https" in it }, setup.securityNote)
        // The stand-in core cannot reach cups.online, so the round trip does not prove.
        assertNotNull(setup.verifyFailed)
        val profile = container.profiles.profiles.value.single()
        assertEquals(host.site, profile.phpNode?.siteUrl)
        assertTrue(profile.value.startsWith("https://cups.online/"))

        val node = HostingNodeModel(container, profile.id, scope)
        node.stop().also { await { node.busy == null } }
        assertEquals(false, node.state?.running)
        node.refresh().also { await { node.busy == null } }
        assertEquals(false, node.state?.running)
        assertTrue("running: 0" in state())
        node.start().also { await { node.busy == null } }
        assertEquals(true, node.state?.running)
        assertNull(node.error)

        // Removal empties the site folder and drops the profile, but the hosting log keeps its
        // lines.
        setup.removeFailed().also { await { setup.busy == null } }
        assertNull(setup.error)
        assertTrue(host.docroot.list()!!.isEmpty())
        assertTrue(container.profiles.profiles.value.isEmpty())
        assertTrue(container.phpHosting.logs.value.isNotEmpty())
    }

    @Test
    fun `an uploaded node is taken by its panel link, and a wrong key is refused`() {
        val service = container.phpHosting
        val target = FtpTarget("127.0.0.1", host.ftpPort, host.user, host.password, "none", "htdocs")
        // Deploys directly through the service to get a token, then builds the panel link that the
        // model will be given.
        val token = runBlocking { service.deploy(target, "") {}.token }
        val link = runBlocking { service.page(host.site, token, "cupsonline", "https://cups.online/room1") }

        val setup = HostingSetupModel(container, scope).apply { existing = true }
        // Same link with another key: it must be refused with the site_token_given message, and no
        // profile may be saved.
        setup.onExistingAddress(link.replace(token, "wrong-key-0123456789"))
        setup.install().also { await { setup.busy == null } }
        assertEquals(PhpMessages.failure("site_token_given"), setup.error)
        assertTrue(container.profiles.profiles.value.isEmpty())

        setup.onExistingAddress(link)
        setup.install().also { await(60_000) { setup.busy == null } }
        assertNull(setup.error)
        assertTrue("running: 1" in state() && "room: https://cups.online/room1" in state())
        setup.keepAnyway()
        val profile = container.profiles.profiles.value.single()
        assertEquals(Dest.Hosting(profile.id), setup.done)
        assertEquals("https://cups.online/room1", profile.value)
        // A node taken by its link is not one this model installed, so it cannot remove it.
        assertFalse(setup.canRemove)
    }

    /**
     * Polls every 50 ms until done; check throws "timed out" once the deadline passes.
     */
    private fun await(ms: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
