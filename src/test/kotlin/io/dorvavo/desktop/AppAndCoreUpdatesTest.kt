package io.dorvavo.desktop

import androidx.compose.runtime.mutableStateOf
import io.dorvavo.app.settings.downloadCoreAndReport
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.CoreRepos
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.InstallResult
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.service.AppUpdates
import io.dorvavo.desktop.service.ConnectionService
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.desktop.service.SettingsRepository
import io.dorvavo.stubs.releases.ReleaseFeedStandIn
import io.dorvavo.stubs.releases.SYSTEMS
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** App updates and the core download through DesktopPlatform against the release-feed stand-in (stubs/hosts). */
class AppAndCoreUpdatesTest {
    @TempDir lateinit var dir: File

    private val stand = ReleaseFeedStandIn()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val handed = mutableListOf<File>()

    /** The desktop with the OS installer left out: the file it would get is kept. */
    private val platform = object : PlatformServices by DesktopPlatform {
        // Each handed file is recorded and a success is reported, so the flow reaches Installing
        // without running an OS installer.
        override suspend fun installUpdate(file: File) = InstallResult(true, "handed").also { handed += file }
    }

    init {
        for (host in listOf("api.github.com", "github.com")) System.setProperty("dorvavo.outside.$host", "http://127.0.0.1:${stand.port}")
    }

    @AfterEach
    fun end() {
        scope.cancel()
        stand.close()
        // System properties are process-wide; clearing them keeps the redirect and data directory
        // from leaking into other tests.
        listOf("dorvavo.data", "dorvavo.outside.api.github.com", "dorvavo.outside.github.com").forEach(System::clearProperty)
    }

    /**
     * Polls every 20 ms for up to 30 s. It suspends rather than sleeps, so `runBlocking` is not
     * held.
     */
    private suspend fun <T : Any> await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            delay(20)
        }
    }

    /**
     * One package per system, named "DorvaVo-<version>-<system>.<ext>", each built from the size
     * argument 300 000.
     */
    private fun packages(version: String) = SYSTEMS.map { (system, ext) ->
        "DorvaVo-$version-$system.$ext" to ReleaseFeedStandIn.appPackage(version, system, 300_000)
    }.toMap()

    @Test
    fun `the automatic check offers a release that installs checked, reused, skipped and refused without its sum`() = runBlocking {
        // Points the app's data directory at the temp dir, so kept packages land in "updates"
        // under it.
        System.setProperty("dorvavo.data", dir.path)
        stand.publish(DesktopPlatform.clientRepo, "v1.1.0", packages("1.1.0"))
        val settings = SettingsRepository(dir)
        // No first delay and a 200 ms period, so the automatic check offers the release almost at
        // once.
        val updates = AppUpdates(platform, settings, scope, firstDelayMs = 0, everyMs = 200)
        updates.start()
        val offered = await { updates.state.value as? UpdateState.Available }
        assertEquals("v1.1.0", offered.release.tag)
        val asset = offered.asset!!

        updates.install()
        assertEquals("handed", await { updates.state.value as? UpdateState.Installing }.note)
        assertEquals(File(dir, "updates/${asset.name}"), handed.single())
        assertTrue(handed.single().readBytes().contentEquals(packages("1.1.0")[asset.name]))
        // Later, and again: the kept file is handed over without a second download.
        updates.dismiss()
        updates.check()
        updates.install()
        await { handed.size.takeIf { it == 2 } }
        // Only the checksum file was fetched again; the package itself was downloaded once.
        assertEquals(1, stand.downloads.count { !it.endsWith("SHA256SUMS.txt") })

        // Skipped, the release no longer shows on the automatic checks.
        updates.dismiss()
        updates.check()
        updates.skip()
        // Spans a couple of 200 ms automatic checks; none may offer the skipped release again.
        delay(500)
        assertEquals(UpdateState.Idle, updates.state.value)
        // Off, so the periodic check cannot change the state while the refusals below are checked.
        settings.update { it.copy(autoUpdate = false) }

        val bad = packages("1.2.0")
        val refusals = listOf(
            ReleaseFeedStandIn.sha256sums(bad.mapValues { it.value + 1 }) to "Контрольная сумма не совпала",
            "" to "В SHA256SUMS.txt нет суммы для",
            null to "В релизе нет SHA256SUMS.txt",
        )
        for ((i, refusal) in refusals.withIndex()) {
            stand.publish(DesktopPlatform.clientRepo, "v1.2.$i", bad, sums = refusal.first)
            // An explicit check still offers the newer tag even though 1.1.0 was skipped.
            assertEquals("1.2.$i", updates.check()?.version)
            updates.install()
            val failed = await { updates.state.value as? UpdateState.Failed }
            assertTrue(failed.message.startsWith(refusal.second), failed.message)
            assertEquals("v1.2.$i", failed.release?.tag)
        }
        // No refused package was handed over or left in "updates".
        assertEquals(2, handed.size)
        assertFalse(File(dir, "updates").list()!!.any { "1.2." in it })
    }

    @Test
    fun `the Core page downloads the tag the feed names and the connection runs that core at its log level`() = runBlocking {
        System.setProperty("dorvavo.data", dir.path)
        val zip = ReleaseFeedStandIn.zipOf(File("../stubs/core"))
        stand.publish(CoreRepos.FORK, "v0.8.0", SYSTEMS.keys.associate { "dorvavo-core-$it.zip" to zip })
        stand.publish(CoreRepos.FORK, "v0.9.0", SYSTEMS.keys.associate { "dorvavo-core-$it.zip" to zip })
        // The prerelease is newer but is passed over: the download below picks v0.9.0.
        stand.publish(CoreRepos.FORK, "v1.0.0-rc.1", SYSTEMS.keys.associate { "dorvavo-core-$it.zip" to zip }, prerelease = true)
        val status = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val downloading = mutableStateOf(true)
        val tick = mutableStateOf(0)

        // An empty current tag means no core is installed yet, so the newest release is
        // downloaded.
        downloadCoreAndReport(DesktopPlatform, CoreSource.Fork, "", status, error, downloading, tick)
        assertEquals("Скачано ядро v0.9.0" to null, status.value to error.value)
        assertEquals("v0.9.0", DesktopPlatform.downloadedCore(CoreSource.Fork))
        assertNull(DesktopPlatform.downloadedCore(CoreSource.Official))
        // The current tag already matches the newest release, so nothing is downloaded.
        downloadCoreAndReport(DesktopPlatform, CoreSource.Fork, "v0.9.0", status, error, downloading, tick)
        assertEquals("Уже последняя версия: v0.9.0", status.value)
        assertEquals(1, stand.downloads.count { !it.endsWith("SHA256SUMS.txt") })
        downloadCoreAndReport(DesktopPlatform, CoreSource.Official, "", status, error, downloading, tick)
        assertEquals("В github.com/${CoreRepos.OFFICIAL} нет выпусков ядра", error.value)
        // Every call clears `downloading` and bumps `tick` once: three calls, tick 3.
        assertEquals(false to 3, downloading.value to tick.value)

        // The socket is closed at once; only its free port number is kept.
        val port = ServerSocket(0).use { it.localPort }
        val settings = SettingsRepository(dir).apply {
            update { it.copy(coreSource = CoreSource.Fork, debugLevel = 2, exitDirectPort = port, exitShareHost = "127.0.0.1") }
        }
        val connection = ConnectionService(settings, DesktopPlatform)
        try {
            connection.connect(Profile(id = "n", name = "Дом", transport = TransportType.DIRECT, secret = "k".repeat(64)), ConnectionMode.Exit)
            assertTrue(await { connection.exitShareLink.value }.startsWith("dorvavo://"))
            // debugLevel 2 reaches the running core, which logs its level.
            assertTrue(connection.logs.value.any { it.text == "log level 2" })
        } finally {
            connection.disconnect()
        }
    }
}
