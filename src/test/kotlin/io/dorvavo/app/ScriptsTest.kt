package io.dorvavo.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.dorvavo.app.components.Toaster
import io.dorvavo.app.platform.Shortcuts
import io.dorvavo.app.settings.applyScriptUpdate
import io.dorvavo.app.settings.checkAllScripts
import io.dorvavo.app.settings.rollbackScript
import io.dorvavo.app.shell.DorvaVoApp
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.DesktopScrollbars
import io.dorvavo.desktop.DesktopSettingsPageHost
import io.dorvavo.desktop.model.ScriptSource
import io.dorvavo.desktop.model.ScriptUpdateMessages
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.stubs.scripts.ScriptHost
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** Script transports through the scripts screen's calls and ScriptUpdater, against the stand-in core and script host. */
class ScriptsTest {
    /**
     * A fresh data folder for each test, given to the container through dorvavo.data.
     */
    @TempDir lateinit var dir: File

    /**
     * The script host serves published files on host.port. Its author and official key pairs sign
     * them.
     */
    private val host = ScriptHost()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val toaster = Toaster()
    private val base = "dorvavo/demo/main"
    private val indexUrl = "https://raw.githubusercontent.com/$base/index.json"
    private val authorKey = ScriptHost.publicHex(host.author)
    /** What "Из файла…" picks. */
    private var picked: ByteArray? = null
    private val platform = object : PlatformServices by DesktopPlatform {
        override suspend fun pickBundleFile() = picked
    }

    /**
     * Lazy, so the properties are set only after dir has been injected, and only in tests that use
     * the container.
     */
    private val container: AppContainer by lazy {
        System.setProperty("dorvavo.data", dir.path)
        System.setProperty("dorvavo.core", File("../stubs/core/dorvavo-core").absolutePath)
        System.setProperty("dorvavo.outside.raw.githubusercontent.com", "http://127.0.0.1:${host.port}")
        // The app's official key is the host's official pair, so scripts signed by it count as
        // official.
        System.setProperty("dorvavo.scripts.key", ScriptHost.publicHex(host.official))
        AppContainer(platform, scope)
    }

    @AfterEach
    fun end() {
        scope.cancel()
        host.close()
        // Cleared after each test, so the next container gets its own folder and port.
        listOf("dorvavo.data", "dorvavo.core", "dorvavo.outside.raw.githubusercontent.com", "dorvavo.scripts.key").forEach(System::clearProperty)
    }

    /** What "Проверить" then "Доверять и установить" do with a link. */
    private suspend fun importLink(link: String, key: String = authorKey) = container.platform.downloadTransport(link).let {
        container.scripts.install(it.bytes, it.signature, key, ScriptSource.GitHub, link)
    }

    /**
     * Returns the script bytes and the URL they were published at.
     */
    private fun publishDemo(version: String, key: java.security.KeyPair = host.author) =
        ScriptHost.script("demo", version, indexUrl).let { it to host.publish("$base/demo-$version.js", it, key) }

    @Test
    fun `a signed script imports by link and from a file, a bad signature is refused, settings are kept per profile`() = runBlocking {
        val link = publishDemo("1.0.0").second
        // inspectTransport only previews: a signature not made by the author key is reported as
        // invalid in its JSON rather than thrown.
        val preview = container.platform.inspectTransport(ScriptHost.script("demo", "1.0.0", indexUrl), ByteArray(64), authorKey)
        assertTrue("\"signature\":\"invalid\"" in preview)
        // The right files checked against the wrong key are refused, and nothing is stored.
        assertFailsWith<IOException> { importLink(link, ScriptHost.publicHex(host.official)) }
        assertEquals(emptyList(), container.scripts.scripts.value)

        val demo = importLink(link)
        assertEquals(listOf("demo" to "1.0.0"), container.scripts.scripts.value.map { it.id to it.version })
        assertFalse(demo.official)
        assertTrue(demo.hasSettings)
        container.scripts.setEnabled("demo", false)
        assertFalse(container.scripts.byId("demo")!!.enabled)

        // This flux is made with the official pair and installed with an empty separate signature
        // under the official key.
        val flux = ScriptHost.flux(ScriptHost.script("hello", "1.0.0", ""), host.official)
        val hello = container.scripts.install(flux, ByteArray(0), container.platform.officialScriptKey, ScriptSource.Bundled, "встроенный пакет DorvaVo")
        assertTrue(hello.official)

        // The page the core gives, as the overlay's host serves it; "Сохранить" posts the values to submit.
        suspend fun page(): String {
            // Settings are kept per profile; this opens them for "p1".
            container.scriptSettings.open(demo, "p1")
            return (container.scriptSettings.state.value!!.page as DesktopSettingsPageHost.Page).url
        }
        val http = HttpClient.newHttpClient()
        // Posting to the page URL + "submit" saves the values, as the Сохранить button does.
        http.send(HttpRequest.newBuilder(URI(page() + "submit")).POST(HttpRequest.BodyPublishers.ofString("""{"room":"42"}""")).build(),
            HttpResponse.BodyHandlers.ofString())
        assertEquals("Сохранено", container.scriptSettings.state.value!!.progress)
        container.scriptSettings.close()
        // Reopening shows the saved values, so they were stored for p1.
        assertTrue("v={\"room\":\"42\"}" in http.send(HttpRequest.newBuilder(URI(page())).build(), HttpResponse.BodyHandlers.ofString()).body())
        container.scriptSettings.close()
        assertEquals(null, container.scriptSettings.state.value)

        container.scripts.delete("hello")
        assertEquals(listOf("demo"), container.scripts.scripts.value.map { it.id })
    }

    @Test
    fun `an update with a changed key or hash is refused, a wire break needs the confirmation, roll back restores`() = runBlocking {
        importLink(publishDemo("1.0.0").second)
        val (v11, url11) = publishDemo("1.1.0")
        // The index now names the official key, not the author key the script was installed with,
        // so the check reports key_changed.
        host.put("$base/index.json", ScriptHost.index("demo", "stable" to ScriptHost.entry("1.1.0", url11, v11), key = ScriptHost.publicHex(host.official)))
        checkAllScripts(container, toaster)
        // Compared through failure() so the user-facing text is checked, not only the code.
        assertEquals(ScriptUpdateMessages.failure("key_changed"), ScriptUpdateMessages.failure(container.scriptUpdater.reports.value["demo"]!!.code))

        // The entry's hash comes from other bytes than the file at url11. The check still offers
        // the update, but applying it fails with bad_hash.
        host.put("$base/index.json", ScriptHost.index("demo", "stable" to ScriptHost.entry("1.1.0", url11, "other".toByteArray())))
        checkAllScripts(container, toaster)
        assertEquals("Есть обновления: 1", toaster.current)
        val demo = container.scripts.byId("demo")!!
        applyScriptUpdate(container, demo, container.scriptUpdater.reports.value["demo"]!!, toaster)
        assertEquals(ScriptUpdateMessages.failure("bad_hash"), toaster.current)

        host.put("$base/index.json", ScriptHost.index("demo", "stable" to ScriptHost.entry("1.1.0", url11, v11, wireBreak = true)))
        checkAllScripts(container, toaster)
        // Applying without allowWireBreak is refused. applyScriptUpdate, called next, gets the
        // update through.
        assertEquals("wire_break", container.scriptUpdater.apply("demo", allowWireBreak = false).code)
        applyScriptUpdate(container, demo, container.scriptUpdater.reports.value["demo"]!!, toaster)
        assertEquals("demo: теперь 1.1.0", toaster.current)
        assertEquals("1.1.0", container.scripts.byId("demo")!!.version)
        assertTrue(container.scripts.hasPrevious("demo"))

        // One rollback restores 1.0.0; a second finds nothing earlier to return to.
        rollbackScript(container, demo, toaster)
        assertEquals("Вернули версию 1.0.0", toaster.current)
        assertEquals("1.0.0", container.scripts.byId("demo")!!.version)
        rollbackScript(container, demo, toaster)
        assertEquals(ScriptUpdateMessages.failure("no_previous"), toaster.current)
    }

    @Test
    fun `the automatic check applies only official updates without a wire change`() = runBlocking {
        val official = host.official
        val officialKey = ScriptHost.publicHex(official)
        // a and b are signed by the official pair, and b's update breaks the wire; c is the
        // author's. Only a may update on its own.
        for ((id, key) in listOf("a" to official, "b" to official, "c" to host.author)) {
            val index = "https://raw.githubusercontent.com/$id/index.json"
            val v1 = ScriptHost.script(id, "1.0.0", index)
            val v2 = ScriptHost.script(id, "2.0.0", index)
            container.platform.downloadTransport(host.publish("$id/1.js", v1, key)).let {
                container.scripts.install(it.bytes, it.signature, ScriptHost.publicHex(key), ScriptSource.GitHub, "")
            }
            val url2 = host.publish("$id/2.js", v2, key)
            host.put("$id/index.json", ScriptHost.index(id, "stable" to ScriptHost.entry("2.0.0", url2, v2, wireBreak = id == "b")))
        }
        assertEquals(listOf(true, true, false), container.scripts.scripts.value.map { it.official })
        assertEquals(officialKey, container.scripts.byId("a")!!.pubkeyHex)
        container.scriptUpdater.autoCheck()
        assertEquals(listOf("2.0.0", "1.0.0", "1.0.0"), listOf("a", "b", "c").map { container.scripts.byId(it)!!.version })

        // With script auto-update off, the check still runs and reports, but installs nothing.
        container.settings.update { it.copy(autoUpdateScripts = false) }
        host.put("a/index.json", ScriptHost.index("a", "stable" to ScriptHost.entry("3.0.0", "http://raw.githubusercontent.com/a/3.js", ByteArray(0))))
        container.scriptUpdater.autoCheck()
        assertEquals("insecure_url", container.scriptUpdater.reports.value["a"]!!.code)
        assertEquals(2, container.scriptUpdater.reports.value.count { it.value.available })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `an author's transport taken from a file is listed as the author's, not as DorvaVo's`() {
        // The picked bytes are a flux signed by the author pair, so importing them from a file
        // must not list them as DorvaVo's.
        picked = ScriptHost.flux(ScriptHost.script("demo", "1.0.0", indexUrl), host.author)
        // Experimental shows the JS transports page. autoUpdate is off so no update check runs
        // during the UI test.
        container.settings.update { it.copy(experimental = true, autoUpdate = false) }
        runComposeUiTest {
            setContent { DorvaVoApp(container, DesktopScrollbars, Shortcuts()) }
            onNodeWithText("Настройки").performClick()
            onNodeWithText("Экспериментальное").performClick()
            onNodeWithText("Транспорты на JS").performClick()
            onNodeWithText("Импортировать").performClick()
            // The author key is typed before picking the file, so the preview checks against it.
            onNodeWithText("Ключ автора", substring = true).performTextInput(authorKey)
            onNodeWithText("Из файла…").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Доверять и установить")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Доверять и установить").performClick()
            waitUntil(timeoutMillis = 10_000) { container.scripts.byId("demo") != null }
            waitForIdle()
            onNodeWithText("Транспорты DorvaVo", substring = true).assertDoesNotExist()
        }
        assertEquals(ScriptSource.File, container.scripts.byId("demo")!!.source)
    }
}
