package io.dorvavo.desktop

import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.KnownServer
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.ShareTransport
import io.dorvavo.desktop.model.ThemeMode
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.ProfileRepository
import io.dorvavo.desktop.service.SettingsRepository
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProfilesAndSharingTest {

    @TempDir
    lateinit var dir: File

    private val codec = ShareLinkCodec()

    /**
     * Two transports and a 64-character secret; decoding a link must give back an equal config.
     */
    private val config = ShareConfig(
        name = "Дом",
        transports = listOf(ShareTransport("direct", "203.0.113.5:8443"), ShareTransport("mailru", "https://cloud.mail.ru/public/x")),
        secret = "ab".repeat(32),
        stream = true,
    )

    @Test
    fun `settings survive a new repository and start from defaults without a file`() {
        // With no settings file, the defaults apply.
        assertEquals(ThemeMode.System, SettingsRepository(dir).settings.value.theme)
        // Each step uses a fresh repository, so values can come back only through the file.
        SettingsRepository(dir).update {
            it.copy(theme = ThemeMode.Dark, selectedProfileId = "p1", mode = ConnectionMode.Exit,
                knownServers = listOf(KnownServer("example.org", 22, "root")), knownHostKeys = mapOf("example.org:22" to "fp"))
        }
        val again = SettingsRepository(dir).settings.value
        assertEquals(ThemeMode.Dark, again.theme)
        assertEquals("p1", again.selectedProfileId)
        assertEquals(ConnectionMode.Exit, again.mode)
        assertEquals(listOf(KnownServer("example.org", 22, "root")), again.knownServers)
        assertEquals(mapOf("example.org:22" to "fp"), again.knownHostKeys)
    }

    @Test
    fun `profiles are added, replaced in place, deleted and read back by a new repository`() {
        val repo = ProfileRepository(dir)
        val a = Profile(id = repo.newId(), name = "a", transport = TransportType.DIRECT, value = "h:1")
        val b = Profile(id = repo.newId(), name = "b", transport = TransportType.MAILRU, extra = listOf(Carrier(TransportType.DIRECT, "h:2")))
        assertNotEquals(a.id, b.id)
        repo.upsert(a)
        repo.upsert(b)
        // An upsert with an existing id replaces that profile in its place: "a2" stays before "b".
        repo.upsert(a.copy(name = "a2"))
        assertEquals(listOf("a2", "b"), repo.profiles.value.map { it.name })
        // A new repository reads back the same list, order included.
        assertEquals(repo.profiles.value, ProfileRepository(dir).profiles.value)
        repo.delete(a.id)
        assertEquals(listOf(b), ProfileRepository(dir).profiles.value)
    }

    @Test
    fun `share links round trip as base64url without padding`() {
        val link = codec.encode(config)
        val body = link.removePrefix(ShareLinkCodec.PREFIX)
        assertTrue(link.startsWith("dorvavo://v1/"))
        // Base64url without padding never uses '=', '+' or '/'.
        assertTrue(body.none { it == '=' || it == '+' || it == '/' })
        // Whitespace around the link is ignored when decoding.
        assertEquals(config, codec.decode(" $link\n"))
    }

    @Test
    fun `malformed share links are refused with a message`() {
        fun body(json: String) = ShareLinkCodec.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        // Refused in turn: a foreign prefix, text that is not base64, broken JSON, no transports,
        // and only an unknown transport type.
        listOf(
            "https://example.org/x",
            ShareLinkCodec.PREFIX + "!!!",
            body("{not json"),
            body("""{"name":"x","transports":[]}"""),
            body("""{"transports":[{"type":"carrier-pigeon","value":"x"}]}"""),
        ).forEach { link ->
            val e = assertFailsWith<IllegalArgumentException>(link) { codec.decode(link) }
            assertTrue(!e.message.isNullOrBlank(), link)
        }
    }

    @Test
    fun `profiles come from share configs and go back to them`() {
        // The unknown type is skipped, so the first known transport becomes the main carrier.
        val withUnknown = config.copy(transports = listOf(ShareTransport("future", "x")) + config.transports)
        val p = Profile.fromShare(withUnknown, id = "id1", createdAt = 42, source = ProfileSource.Qr)
        assertEquals(TransportType.DIRECT, p.transport)
        assertEquals("203.0.113.5:8443", p.value)
        assertEquals(listOf(Carrier(TransportType.DIRECT, "203.0.113.5:8443"), Carrier(TransportType.MAILRU, "https://cloud.mail.ru/public/x")), p.carriers)
        assertEquals(listOf("id1", 42L, ProfileSource.Qr, true), listOf(p.id, p.createdAt, p.source, p.stream))
        // The skipped type is not written back, so the result equals the original config.
        assertEquals(config, p.toShare().getOrThrow())

        // Carriers that cannot be shared are left out; a main one that cannot is refused.
        val withYandex = p.copy(extra = p.extra + Carrier(TransportType.VYANDEX, "doc"))
        assertEquals(config, withYandex.toShare().getOrThrow())
        assertTrue(p.copy(transport = TransportType.VYANDEX).toShare().isFailure)
    }
}
