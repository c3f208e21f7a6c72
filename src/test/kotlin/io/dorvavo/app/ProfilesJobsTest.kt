package io.dorvavo.app

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import io.dorvavo.app.add.AddKeyModel
import io.dorvavo.app.add.KeyResult
import io.dorvavo.app.nav.Dest
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.profiles.EditMode
import io.dorvavo.app.profiles.ProfileActions
import io.dorvavo.app.profiles.ProfileEditKeyHandler
import io.dorvavo.app.profiles.ProfileEditorModel
import io.dorvavo.app.servers.isOwnNode
import io.dorvavo.app.shell.DorvaVoApp
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.DesktopScrollbars
import io.dorvavo.desktop.data.RedirectSignIn
import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.ShareTransport
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformServices
import java.awt.event.InputEvent
import java.awt.event.KeyEvent as AwtKeyEvent
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.net.URLEncoder
import javax.imageio.ImageIO
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The jobs of profiles, adding keys and sharing, through the models and screens over a real container. */
class ProfilesJobsTest {
    /**
     * JUnit gives each test a fresh folder, so every container() call within one test works over
     * the same data files.
     */
    @TempDir
    lateinit var dir: File

    /**
     * SupervisorJob keeps one failed child job from cancelling the rest of the work the models
     * start here; tearDown cancels the whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val codec = ShareLinkCodec()

    /** The desktop platform with the user's clipboard, file dialog and browser stood in for. */
    private class Desk : PlatformServices by DesktopPlatform {
        var clipboard: String? = null
        var picked: String? = null
        var clipboardQr: String? = null
        // URLs are recorded in order instead of opening a browser, so the share test can compare
        // the exact list.
        val opened = mutableListOf<String>()
        override fun clipboardText() = clipboard
        override fun setClipboardText(text: String) { clipboard = text }
        override suspend fun pickFile(title: String, extensions: List<String>) = picked
        override suspend fun qrFromClipboardImage() = clipboardQr
        override fun openUrl(url: String) { opened += url }
    }

    private val desk = Desk()

    private companion object {
        // Property that points the bot service elsewhere; the test that sets it must clear it so
        // later tests see the default.
        const val BOT_API = "dorvavo.outside.api.vendor.example"
    }

    @AfterTest
    fun tearDown() = scope.cancel()

    private fun container(): AppContainer {
        // Set before every AppContainer is built, so its data lands in this test's folder. Two
        // calls give two containers over the same files, which is how a restart is staged.
        System.setProperty("dorvavo.data", dir.path)
        // Automatic updates are turned off so the container starts no update check while the test
        // runs.
        return AppContainer(desk, scope).also { c -> c.settings.update { it.copy(autoUpdate = false) } }
    }

    /**
     * The default secret is 64 hex characters ("ab" × 32). Each pair is a transport type and its
     * address.
     */
    private fun link(name: String, vararg transports: Pair<String, String>, secret: String = "ab".repeat(32)) =
        codec.encode(ShareConfig(name, transports.map { ShareTransport(it.first, it.second) }, secret))

    /** Waits out the model's pause and returns what it recognised. */
    private fun AddKeyModel.settled(): KeyResult = runBlocking {
        // The wait is capped at 10 s and polls every 20 ms, so a model stuck in Checking fails the
        // test instead of hanging it.
        withTimeout(10_000) {
            while (result is KeyResult.Checking) delay(20)
        }
        result
    }

    @Test
    fun `a typed link is recognised after the pause, added, selected and still there after a restart`() {
        val container = container()
        val model = AddKeyModel(container, scope)
        // A second line after the link must not stop it from being recognised.
        model.onText(link("Офис", "direct" to "127.0.0.1:18443") + "\nвторая строка")
        // Straight after typing, the model only reports Checking; recognition comes after its
        // pause.
        assertEquals(KeyResult.Checking, model.result)
        val preview = assertIs<KeyResult.Profile>(model.settled())
        assertEquals("Офис", preview.config.name)

        val dest = assertIs<Dest.Profile>(model.add())
        // A second container over the same folder stands for a restart. The profile, its id and
        // the selection must come back from disk.
        val again = container()
        val saved = again.profiles.profiles.value.single()
        assertEquals(listOf(dest.id, "Офис", "127.0.0.1:18443"), listOf(saved.id, saved.name, saved.value))
        assertEquals(ProfileSource.Link, saved.source)
        assertEquals(dest.id, again.settings.settings.value.selectedProfileId)
    }

    @Test
    fun `keys come from the clipboard, a text file, a QR picture file and a clipboard image`() {
        val container = container()
        val model = AddKeyModel(container, scope)

        model.paste()
        assertEquals(KeyResult.Invalid("В буфере обмена пусто"), model.result)
        // Spaces around the link check that pasted text is trimmed before it is parsed.
        desk.clipboard = "  " + link("Буфер", "mailru" to "https://cloud.mail.ru/public/x") + "  "
        model.paste()
        assertEquals("Буфер", assertIs<KeyResult.Profile>(model.settled()).config.name)

        val text = File(dir, "key.txt").apply { writeText("\n  " + link("Файл", "cupsonline" to "https://cups.online/r") + "\n") }
        desk.picked = text.path
        model.fromFile()
        // fromFile works in the background and does not go through Checking, so the test polls for
        // the expected name instead of calling settled().
        runBlocking { withTimeout(10_000) { while ((model.result as? KeyResult.Profile)?.config?.name != "Файл") delay(20) } }
        // A file holding only whitespace is refused the same way as an oversized one.
        desk.picked = File(dir, "empty.txt").apply { writeText(" \n") }.path
        model.fromFile()
        runBlocking { withTimeout(10_000) { while (model.result !is KeyResult.Invalid) delay(20) } }
        assertEquals(KeyResult.Invalid("Файл пустой или слишком большой"), model.result)

        // A QR picture made from a share link is read back by the desktop's decoder.
        val qrLink = link("Дача", "direct" to "127.0.0.1:28443")
        val png = File(dir, "qr.png")
        // A 300 × 300 pixel picture made by ZXing, so the round trip checks that the app can read
        // a code it did not draw itself.
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(qrLink, BarcodeFormat.QR_CODE, 300, 300), "PNG", png.toPath())
        desk.picked = png.path
        model.fromQr()
        runBlocking { withTimeout(10_000) { while ((model.result as? KeyResult.Profile)?.config?.name != "Дача") delay(20) } }
        val added = assertIs<Dest.Profile>(model.add())
        // The source records how the key came in: a QR picture gives Qr.
        assertEquals(ProfileSource.Qr, container.profiles.profiles.value.single { it.id == added.id }.source)

        // No picture picked: the clipboard image is tried, and with none there the code is "not found".
        desk.picked = null
        // With no file picked, fromQr falls back to the clipboard image.
        desk.clipboardQr = link("Картинка", "direct" to "127.0.0.1:38443")
        model.fromQr()
        runBlocking { withTimeout(10_000) { while ((model.result as? KeyResult.Profile)?.config?.name != "Картинка") delay(20) } }
        desk.clipboardQr = null
        model.fromQr()
        runBlocking { withTimeout(10_000) { while (model.result !is KeyResult.Invalid) delay(20) } }
        assertEquals(KeyResult.Invalid("QR-код не найден"), model.result)
    }

    @Test
    fun `subscription keys and bot links go to their services, other text is refused with the model's words`() {
        // Both services are pointed at a port where nothing listens: their call fails, the program does not.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty(BOT_API, "http://127.0.0.1:$closed")
        try {
            recognise(closed)
        } finally {
            // Cleared in finally, so a failed assertion does not leave the property set for later
            // tests.
            System.clearProperty(BOT_API)
        }
    }

    private fun recognise(closed: Int) {
        val model = AddKeyModel(container(), scope)

        model.onText("just some words")
        // Plain words are refused at once, with no Checking pause.
        assertEquals(KeyResult.Invalid("Это не ключ подписки, не ссылка dorvavo:// и не ссылка из бота"), model.result)
        model.onText("dorvavo://v1/eyJub3QganNvbg")
        assertEquals(KeyResult.Invalid("Ссылка повреждена: скопируйте её целиком"), model.settled())

        // A subscription address with a 64-character pin fragment. It points at the closed port,
        // so the service call fails and the model reports that failure.
        model.onText("http://127.0.0.1:$closed/sub/abc#pin=" + "a".repeat(64))
        val subscription = assertIs<KeyResult.Invalid>(model.settled())
        // A bot link with a 22-character path; its service is also the closed port.
        model.onText("https://link.vendor.example/" + "T".repeat(22))
        val bot = assertIs<KeyResult.Invalid>(model.settled())
        // Each went to its own service: their refusals differ from the model's "not a key" text.
        assertTrue(subscription.message.isNotBlank() && bot.message.isNotBlank() && subscription != bot)

        // A newer text cancels the check of the older one.
        model.onText("dorvavo://v1/eyJub3QganNvbg")
        // This replaces the damaged link before its check ends. The result must belong to this
        // last text.
        model.onText(link("Последний", "direct" to "h:1"))
        assertEquals("Последний", assertIs<KeyResult.Profile>(model.settled()).config.name)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a link from the command line opens Add Key filled, after sign-in declined it`() {
        val container = container()
        val key = link("Снаружи", "direct" to "127.0.0.1:4000")
        // main() offers the link to the sign-in first; a share link is not its return address.
        assertFalse(RedirectSignIn("client", "dorvavo://signin") {}.deliver(key))
        // Set before the UI starts, as main would set it. The app clears it once the link is used
        // (checked below).
        container.incomingLink.value = key
        runComposeUiTest {
            setContent { DorvaVoApp(container, DesktopScrollbars, Shortcuts()) }
            waitUntil(timeoutMillis = 10_000) { shows("Снаружи") }
            onNodeWithText("Добавить профиль").performClick()
            waitUntil(timeoutMillis = 5_000) { container.profiles.profiles.value.any { it.name == "Снаружи" } }
        }
        // The link is consumed after use, so it does not open Add Key a second time.
        assertNull(container.incomingLink.value)
    }

    @OptIn(ExperimentalTestApi::class)
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Builds a Compose key event backed by an AWT event carrying the matching Ctrl mask. The key
     * code is what matters here, so the char is left undefined.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean) = KeyEvent(
        key, KeyEventType.KeyDown, isCtrlPressed = ctrl,
        nativeEvent = AwtKeyEvent(JPanel(), AwtKeyEvent.KEY_PRESSED, 0L, if (ctrl) InputEvent.CTRL_DOWN_MASK else 0, key.nativeKeyCode, AwtKeyEvent.CHAR_UNDEFINED),
    )

    @Test
    fun `a profile made by hand is saved with its mode, transports and key, then edited in place`() {
        val container = container()
        val model = ProfileEditorModel(container, null)
        // A new editor has no name, so the first problem reported is the missing name.
        assertEquals("Введите название", model.problem)
        // The spaces check that the name is trimmed: it is saved as "Ручной".
        model.name = " Ручной "
        model.setMode(EditMode.Session)
        model.setTransport(0, Carrier(TransportType.DIRECT, "127.0.0.1:4443"))
        // A newly added transport has no address, so the form stays invalid until it gets one.
        model.addTransport()
        assertEquals("Укажите адрес для каждого транспорта", model.problem)
        model.setTransport(1, Carrier(TransportType.MAILRU, "https://cloud.mail.ru/public/z"))
        model.newKey()
        // newKey makes a 64-character lowercase hex secret.
        assertTrue(Regex("[0-9a-f]{64}").matches(model.secret))

        // Ctrl+S saves, Esc leaves; other keys pass through.
        var left = false
        val keys = ProfileEditKeyHandler(save = { model.save() }, leave = { left = true })
        // S without Ctrl is not handled and returns false, so it still reaches the text field.
        assertFalse(keys(key(Key.S, ctrl = false)))
        assertTrue(keys(key(Key.S, ctrl = true)))
        val made = container.profiles.profiles.value.single()
        assertEquals("Ручной", made.name)
        assertEquals(listOf(Carrier(TransportType.DIRECT, "127.0.0.1:4443"), Carrier(TransportType.MAILRU, "https://cloud.mail.ru/public/z")), made.carriers)
        // Session mode saves session = true and stream = false.
        assertEquals(listOf(true, false, ProfileSource.Manual), listOf(made.session, made.stream, made.source))
        assertTrue(keys(key(Key.Escape, ctrl = false)) && left)

        // Opening the editor with an id loads that profile, and saving keeps the same id rather
        // than adding a profile.
        val edit = ProfileEditorModel(container, made.id)
        assertEquals(EditMode.Session, edit.mode)
        edit.name = "Ручной 2"
        edit.setMode(EditMode.Stream)
        edit.removeTransport(1)
        edit.save()
        val edited = container.profiles.profiles.value.single()
        // Stream mode flips both flags. Removing index 1 leaves only the direct transport.
        assertEquals(listOf(made.id, "Ручной 2", true, false, 1), listOf(edited.id, edited.name, edited.stream, edited.session, edited.carriers.size))
    }

    @Test
    fun `profiles are duplicated, marked as my own node and deleted with their selection`() {
        val container = container()
        val actions = ProfileActions(container)
        // A Link profile with a secret may be copied, marked and deleted, unlike subscription or
        // bot profiles.
        val node = Profile(id = "n1", name = "Дом", transport = TransportType.DIRECT, value = "h:8443", secret = "ab".repeat(32), source = ProfileSource.Link)
        container.profiles.upsert(node)
        container.settings.update { it.copy(selectedProfileId = "n1") }

        // duplicate returns null for profiles that cannot be copied; this one can.
        val copy = actions.duplicate(node)!!
        // The copy gets a new id, " (копия)" after its name and the Manual source, but keeps the
        // address.
        assertEquals(listOf("Дом (копия)", ProfileSource.Manual, "h:8443"), listOf(copy.name, copy.source, copy.value))
        assertTrue(copy.id != node.id)

        actions.markOwn(node)
        assertTrue(container.profiles.profiles.value.first { it.id == "n1" }.isOwnNode)

        // Deleting the selected profile also clears the selection, so it is not left pointing at a
        // missing id.
        actions.delete(node)
        assertEquals(listOf(copy.id), container.profiles.profiles.value.map { it.id })
        assertNull(container.settings.settings.value.selectedProfileId)
    }

    @Test
    fun `subscription and bot profiles cannot be shared, copied, edited or deleted`() = runBlocking {
        val container = container()
        val actions = ProfileActions(container)
        for (source in listOf(ProfileSource.Subscription, ProfileSource.Bot)) {
            // The id includes the source, so the two passes add two separate profiles.
            val p = Profile(id = "m-$source", name = "Локация", transport = TransportType.DIRECT, value = "h:1", source = source)
            container.profiles.upsert(p)
            assertFalse(actions.canShare(p))
            assertEquals("Локациями подписки делиться нельзя", actions.link(p).exceptionOrNull()?.message)
            assertNull(actions.duplicate(p))
            // markOwn and delete are called anyway; the check below shows the profile is
            // unchanged.
            actions.markOwn(p)
            actions.delete(p)
            assertEquals(p, container.profiles.profiles.value.single { it.id == p.id })
            val editor = ProfileEditorModel(container, p.id)
            editor.name = "другое"
            assertTrue(editor.locked)
            // A locked editor does not save: save returns null and the rename is dropped.
            assertNull(editor.save())
        }
        // Both managed profiles are still there after every refused action.
        assertEquals(2, container.profiles.profiles.value.size)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `share lists shareable profiles in groups and gives one as a QR code and links`() {
        val container = container()
        // Four kinds: an own node with a secret, another link profile, a VYANDEX profile, and a
        // subscription location.
        listOf(
            Profile(id = "own", name = "Моя нода", transport = TransportType.DIRECT, value = "h:1", secret = "ab".repeat(32), source = ProfileSource.Node),
            Profile(id = "other", name = "Чужая", transport = TransportType.MAILRU, value = "https://cloud.mail.ru/public/x"),
            Profile(id = "ya", name = "Через Яндекс", transport = TransportType.VYANDEX, value = "doc"),
            Profile(id = "sub", name = "Локация подписки", transport = TransportType.DIRECT, value = "h:2", source = ProfileSource.Subscription),
        ).forEach(container.profiles::upsert)
        runComposeUiTest {
            setContent { DorvaVoApp(container, DesktopScrollbars, Shortcuts()) }
            onNodeWithText("Поделиться").performClick()
            onNodeWithText("Мои серверы", ignoreCase = true).assertExists()
            onNodeWithText("Остальные", ignoreCase = true).assertExists()
            onNodeWithText("Чужая").assertExists()
            // The VYANDEX profile is left out of the share list, as is the subscription location
            // below.
            onNodeWithText("Через Яндекс").assertDoesNotExist()
            onNodeWithText("Локация подписки").assertDoesNotExist()

            onNodeWithText("Моя нода").performClick()
            onNodeWithContentDescription("QR-код ссылки").assertExists()
            // The desktop has no share sheet: copying is the main action.
            onNodeWithText("Поделиться ссылкой").assertDoesNotExist()
            onNodeWithText("Копировать ссылку").performClick()
            onNodeWithText("Telegram").performClick()
            onNodeWithText("WhatsApp").performClick()
            onNodeWithText("Почта").performClick()
            waitForIdle()
        }
        // The copied link decodes back to the chosen profile and its single transport.
        val given = codec.decode(desk.clipboard!!)
        assertEquals(listOf("Моя нода", "h:1"), listOf(given.name, given.transports.single().value))
        // Each share URL carries the link form-encoded as UTF-8, in the order the buttons were
        // pressed.
        val encoded = URLEncoder.encode(desk.clipboard, "UTF-8")
        assertEquals(
            listOf("https://t.me/share/url?url=$encoded", "https://wa.me/?text=$encoded", "mailto:?subject=DorvaVo&body=$encoded"),
            desk.opened,
        )
    }

    @Test
    fun `the desktop QR matrix reads back as the same link`() = runBlocking {
        val text = link("Кругом", "direct" to "127.0.0.1:18443", "mailru" to "https://cloud.mail.ru/public/x")
        // The matrix is a square of booleans, where true is a dark module.
        val matrix = DesktopPlatform.qrMatrix(text)
        // Drawn as QrView draws it: dark squares on white, with a white border around them.
        val scale = 4
        // The white border is 4 modules wide. For example, 33 modules give 33·4 + 2·16 = 164
        // pixels.
        val quiet = 4 * scale
        val size = matrix.size * scale + 2 * quiet
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) for (x in 0 until size) {
            val row = (y - quiet) / scale
            val col = (x - quiet) / scale
            // Integer division rounds offsets of −1 to −3 toward zero, to row or column 0. The y/x
            // ≥ quiet checks keep those border pixels white.
            val dark = y >= quiet && x >= quiet && row < matrix.size && col < matrix.size && matrix[row][col]
            image.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF)
        }
        val png = File(dir, "matrix.png").also { ImageIO.write(image, "PNG", it) }
        // The file decoder must return exactly the encoded text.
        assertEquals(text, DesktopPlatform.qrFromFile(png.path))
    }
}
