package io.dorvavo.app

import io.dorvavo.app.servers.LoginForm
import io.dorvavo.app.servers.NodeEditorModel
import io.dorvavo.app.servers.ServerLink
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.freePorts
import io.dorvavo.desktop.HttpAccountBrowser
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.ConnectionService
import io.dorvavo.desktop.service.SettingsRepository
import io.dorvavo.stubs.accounts.AccountSites
import io.dorvavo.stubs.accounts.HOSTS
import io.dorvavo.stubs.vps.Vps
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Carrier documents and rooms on a node's page, and a session passed to the exit node, against the stand-ins. */
class CarrierDocumentsTest {
    @TempDir lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val core = File("../stubs/core/dorvavo-core").absolutePath
    private lateinit var sites: AccountSites
    private lateinit var container: AppContainer
    private var exit: ConnectionService? = null

    @BeforeEach
    fun setUp() {
        System.setProperty("dorvavo.data", File(dir, "data").path)
        System.setProperty("dorvavo.core", core)
        sites = AccountSites(login = "ivan")
        HOSTS.forEach { System.setProperty("dorvavo.outside.$it", "http://127.0.0.1:${sites.port}") }
        container = AppContainer(DesktopPlatform, scope)
        container.settings.update { it.copy(autoUpdate = false) }
        runBlocking { withTimeout(10_000) { container.accounts.signIn(AccountKind.Yandex) } }
    }

    @AfterEach
    fun end() {
        container.connection.disconnect()
        exit?.disconnect()
        sites.close()
        scope.cancel()
        HOSTS.forEach { System.clearProperty("dorvavo.outside.$it") }
        listOf("dorvavo.data", "dorvavo.core").forEach(System::clearProperty)
    }

    @Test
    fun `the node page makes documents, a meeting, rooms and a board, and checks its document from the server`() {
        runBlocking { withTimeout(10_000) { container.accounts.signIn(AccountKind.Mailru) } }
        val vps = Vps(File(dir, "vps")).start()
        val link = ServerLink(container)
        try {
            val form = LoginForm(link).apply { host = "127.0.0.1"; port = vps.port.toString(); user = vps.user; password = vps.password }
            val id = runBlocking { form.connect() ?: form.trust()!! }
            val model = NodeEditorModel(container, link, id, null, quick = true, scope)

            model.createYandexDocument(); await { model.busy == null }
            model.createMailruDocument(); await { model.busy == null }
            model.createTelemost(); await { model.busy == null }
            model.createCupsRooms(); await { model.busy == null }
            model.createBoard(); await { model.busy == null }
            assertNull(model.error)
            val made = listOf(model.carrier(TransportType.VYANDEX), model.carrier(TransportType.MAILRU),
                model.carrier(TransportType.CUPSONLINE), model.script(NodeEditorModel.BOARD))
            assertEquals(sites.documents, made.toSet())
            assertTrue(made[0].startsWith("https://disk.yandex.ru/d/") && made[1].startsWith("https://cloud.mail.ru/public/"), "$made")
            assertTrue(Regex("""https://telemost\.yandex\.ru/j/\d{12}""").matches(model.script(NodeEditorModel.TELEMOST)))

            model.checkDocument(); await { model.busy == null }
            assertEquals("Документ доступен с сервера", model.notice)
            sites.documents.clear()
            model.checkDocument(); await { model.busy == null }
            assertTrue(model.error.orEmpty().contains("404"), model.error)
        } finally {
            link.close()
            vps.close()
        }
    }

    /** Starts an exit node on this machine and returns its profile, as its share link gives it. */
    private fun exitNode(): Profile {
        val exitPort = freePorts()
        val settings = SettingsRepository(File(dir, "exit").apply { mkdirs() }).apply { update { it.copy(exitDirectPort = exitPort, exitShareHost = "127.0.0.1") } }
        val exit = ConnectionService(settings, DesktopPlatform).also { exit = it }
        exit.connect(Profile(id = "n", name = "Дом", transport = TransportType.DIRECT, secret = "k".repeat(64)), ConnectionMode.Exit)
        container.settings.update { it.copy(socksPort = freePorts()) }
        return Profile.fromShare(ShareLinkCodec().decode(await { exit.exitShareLink.value }), "a", 0, ProfileSource.Link)
    }

    @Test
    fun `a signed-in session goes to the exit node`() = runBlocking {
        val node = exitNode()
        val profile = node.copy(session = true, extra = node.extra + Carrier(TransportType.VYANDEX, "https://disk.yandex.ru/d/x"))
        container.connection.connect(profile, ConnectionMode.Client)
        await { container.connection.state.value as? ConnectionState.Connected }

        container.connection.pushAccountToExit(AccountKind.Yandex)
        await { exit!!.logs.value.firstOrNull { it.text.startsWith("account yandex received from 127.0.0.1: 1 cookies") } }
        Unit
    }

    @Test
    fun `a Yandex carrier's check opens its page, «Готово» hands its cookies to the core and «Позже» closes it`() {
        val node = exitNode()
        val profile = node.copy(transport = TransportType.VYANDEX, value = "https://disk.yandex.ru/d/x", extra = node.carriers)
        val connection = container.connection
        connection.connect(profile, ConnectionMode.Client)
        assertEquals("https://disk.yandex.ru/d/x", (await { connection.captchaPage.value } as HttpAccountBrowser.Page).url)
        connection.submitCaptcha()
        await { connection.logs.value.firstOrNull { it.text == "captcha passed, cookies: ya_session" } }
        await { connection.state.value as? ConnectionState.Connected }
        assertNull(connection.captcha.value ?: connection.captchaPage.value)

        connection.connect(profile, ConnectionMode.Client)
        await { connection.captchaPage.value }
        connection.dismissCaptcha()
        assertNull(connection.captcha.value ?: connection.captchaPage.value)
    }

    private fun <T> await(ms: Long = 30_000, what: () -> T?): T {
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
