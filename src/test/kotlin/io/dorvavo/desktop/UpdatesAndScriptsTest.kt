package io.dorvavo.desktop

import io.dorvavo.desktop.data.UpdateDownloads
import io.dorvavo.desktop.model.AppVersions
import io.dorvavo.desktop.model.ReleaseFeed
import io.dorvavo.desktop.model.ScriptOption
import io.dorvavo.desktop.model.ScriptSettingsPage
import io.dorvavo.desktop.model.UpdateChannel
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.model.parseScriptParams
import io.dorvavo.desktop.service.AppUpdates
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.desktop.service.SettingsRepository
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class UpdatesAndScriptsTest {

    /**
     * 64 hex characters, the length of a SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    /**
     * Covers a draft, a pre-release, a tag that is not a version, an http asset, a nameless asset
     * and an uppercase "V" prefix.
     */
    private val feed = """[
      {"tag_name":"v1.5.0","draft":true,"assets":[]},
      {"tag_name":"v1.6.0-rc.1","prerelease":true,"assets":[]},
      {"tag_name":"nightly","assets":[]},
      {"tag_name":"v1.4.2","body":" notes ","html_url":"https://github.com/o/r/releases/tag/v1.4.2","assets":[
        {"name":"DorvaVo-1.4.2.zip","browser_download_url":"https://github.com/o/r/a.zip","size":12},
        {"name":"plain.zip","browser_download_url":"http://github.com/o/r/b.zip"},
        {"name":"","browser_download_url":"https://github.com/o/r/c.zip"},
        {"name":"sha256sums.TXT","browser_download_url":"https://github.com/o/r/SHA256SUMS.txt"}]},
      {"tag_name":"v0.10.0","assets":[]},
      {"tag_name":"V0.9.0","assets":[]}
    ]"""

    @Test
    fun `release feed keeps published releases with https assets and picks the newest`() {
        val stable = ReleaseFeed.releases(feed)
        // Draft, pre-release and "nightly" are left out; "V0.9.0" still parses.
        assertEquals(listOf("1.4.2", "0.10.0", "0.9.0"), stable.map { it.version })
        val r = stable.first()
        assertEquals("notes", r.notes)
        assertEquals("https://github.com/o/r/releases/tag/v1.4.2", r.pageUrl)
        // The http asset and the nameless one are dropped.
        assertEquals(listOf("DorvaVo-1.4.2.zip", "sha256sums.TXT"), r.assets.map { it.name })
        assertEquals(12L, r.assets.first().size)
        // The checksums asset is found by its name regardless of case.
        assertEquals("https://github.com/o/r/SHA256SUMS.txt", r.checksums?.downloadUrl)
        assertNull(stable.last().checksums)

        // The Nightly channel takes pre-releases too; drafts never.
        assertEquals(listOf("1.6.0-rc.1", "1.4.2", "0.10.0", "0.9.0"), ReleaseFeed.releases(feed, prereleases = true).map { it.version })
        // An API error object and text that is not JSON both give an empty list, not an exception.
        assertEquals(emptyList(), ReleaseFeed.releases("""{"message":"Not Found"}"""))
        assertEquals(emptyList(), ReleaseFeed.releases("not json"))

        assertEquals("1.4.2", ReleaseFeed.newer(stable, "0.9.0")?.version)
        // Parts compare as numbers: 0.10.0 beats 0.9.5 because 10 > 9.
        assertEquals("0.10.0", ReleaseFeed.newer(stable.drop(1), "0.9.5")?.version)
        assertNull(ReleaseFeed.newer(stable, "1.4.2"))
        // An unreadable current version never offers an update.
        assertNull(ReleaseFeed.newer(stable, "banana"))
    }

    @Test
    fun `a check offers the newest release of its channel and hides a skipped one only from automatic checks`(
        @TempDir dir: File,
    ) = runBlocking {
        val asked = mutableListOf<String>()
        // Only the calls a check makes are answered; any other call fails with the method name.
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformServices::class.java)) { _, m, args ->
            when (m.name) {
                "httpText" -> feed.also { asked += args[0] as String }
                "getAppVersion" -> "1.0.0"
                "getClientRepo" -> "o/r"
                "now" -> 42L
                "getUpdateInstallSupported" -> false
                else -> error(m.name)
            }
        } as PlatformServices
        val settings = SettingsRepository(dir)
        val updates = AppUpdates(platform, settings, this)
        System.setProperty("dorvavo.outside.api.github.com", "http://127.0.0.1:8085")
        try {
            assertEquals("1.4.2", updates.check(UpdateChannel.Stable)?.version)
        } finally {
            System.clearProperty("dorvavo.outside.api.github.com")
        }
        // The request goes to the redirected host, asking for 15 releases.
        assertEquals("http://127.0.0.1:8085/repos/o/r/releases?per_page=15", asked.single())
        // The check records the platform's "now" as the time of the last check.
        assertEquals(42L, settings.settings.value.updateCheckedAt)
        assertEquals("1.6.0-rc.1", updates.check(UpdateChannel.Nightly)?.version)
        updates.skip()
        // The skip stores the tag as published, "v" included.
        assertEquals("v1.6.0-rc.1", settings.settings.value.skippedUpdate)
        // Only an automatic check hides the skipped release, and it leaves the state Idle.
        assertNull(updates.check(UpdateChannel.Nightly, manual = false))
        assertEquals(UpdateState.Idle, updates.state.value)
        assertEquals("1.6.0-rc.1", updates.check(UpdateChannel.Nightly)?.version)
    }

    @Test
    fun `versions compare numerically and ignore prefix and suffixes`() {
        // The "v" prefix and the "-beta" and "+b7" suffixes are ignored.
        assertEquals(listOf(1, 4, 2), AppVersions.parse("v1.4.2-beta+b7"))
        // An empty part or a leading sign makes the whole version unreadable.
        assertNull(AppVersions.parse("1..2"))
        assertNull(AppVersions.parse("-1.0"))
        assertTrue(AppVersions.isNewer("0.10.0", "0.9.9"))
        // Missing trailing parts do not make a version newer.
        assertFalse(AppVersions.isNewer("1.4", "1.4.0"))
        // Suffixes are ignored, so a release is not newer than its own rc.
        assertFalse(AppVersions.isNewer("1.5.0", "1.5.0-rc.1"))
        // If either side is unreadable, nothing counts as newer.
        assertFalse(AppVersions.isNewer("2.0", "x"))
    }

    @Test
    fun `sha256 manifest maps names to lowercase digests and skips other lines`() {
        // The uppercase digest is lowercased and the "*" binary marker stripped. Non-hex, a
        // 63-character digest and a line without a name are skipped.
        val text = "$sha  app.zip\n${sha.uppercase()} *bin.exe\nnot-a-sum  x.zip\n${sha.take(63)}  short.zip\n$sha\n"
        assertEquals(mapOf("app.zip" to sha, "bin.exe" to sha), ReleaseFeed.checksums(text))
    }

    @Test
    fun `downloads accept GitHub over https and the stand-ins put in its place`() {
        val key = "dorvavo.outside.api.github.com"
        // Only GitHub hosts over https pass, and a look-alike with GitHub as a prefix does not.
        assertTrue(UpdateDownloads.allowed(URL("https://objects.githubusercontent.com/x")))
        assertFalse(UpdateDownloads.allowed(URL("http://github.com/x")))
        assertFalse(UpdateDownloads.allowed(URL("https://github.com.evil.org/x")))
        assertFalse(UpdateDownloads.allowed(URL("http://127.0.0.1:8085/repos/o/r/releases")))
        System.setProperty(key, "http://127.0.0.1:8085")
        try {
            // With the override set, exactly that scheme, host and port pass; another port on the
            // same host does not.
            assertTrue(UpdateDownloads.allowed(URL("http://127.0.0.1:8085/repos/o/r/releases")))
            assertFalse(UpdateDownloads.allowed(URL("http://127.0.0.1:9999/repos/o/r/releases")))
        } finally {
            System.clearProperty(key)
        }
    }

    @Test
    fun `script params need a key and take options as objects or strings`() {
        // A bare string option becomes a value without a label. An option without a value and an
        // empty string are dropped.
        val params = parseScriptParams(
            Json.parseToJsonElement(
                """[{"key":"room","label":"Комната","options":[{"value":"a","label":"A"},"b",{"label":"no value"},""]},
                    {"label":"no key"}, "junk", {"key":"token","options":"x"}]"""
            )
        )
        // Entries without a key and non-objects are skipped; options that are not an array become
        // empty.
        assertEquals(listOf("room", "token"), params.map { it.key })
        assertEquals("Комната", params[0].label)
        assertEquals(listOf(ScriptOption("a", "A"), ScriptOption("b")), params[0].options)
        assertEquals(emptyList(), params[1].options)
        assertEquals(emptyList(), parseScriptParams(null))
        // Params that are not an array give no params.
        assertEquals(emptyList(), parseScriptParams(Json.parseToJsonElement("""{"key":"x"}""")))

        val page = ScriptSettingsPage.parse("""{"ok":true,"params":[{"key":"room"}],"values":{"room":"7","n":null}}""")
        assertEquals(listOf("room"), page.params.map { it.key })
        // A null value reads as "".
        assertEquals(mapOf("room" to "7", "n" to ""), page.values)
        // A page that is not JSON gives the code "failed".
        assertEquals("failed", ScriptSettingsPage.parse("<html>").code)
    }
}
