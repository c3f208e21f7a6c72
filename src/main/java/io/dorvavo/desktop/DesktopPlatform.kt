package io.dorvavo.desktop

import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.data.UpdateDownloads
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.InstallResult
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.ReleaseFeed
import io.dorvavo.desktop.model.SignedTransport
import io.dorvavo.desktop.service.AccountBrowser
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.PlatformServices
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the desktop (AWT, the JDK) offers the app; what it cannot do is answered false or null. */
object DesktopPlatform : PlatformServices {
    override val kind = PlatformKind.Desktop
    override val appVersion = "1.0.0"
    override val clientRepo = "dorvavo/DorvaVo"
    override val coreVersion = "—"
    /**
     * The host name lookup can fail; the OS name is used then.
     */
    override val deviceName: String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getProperty("os.name")
    /**
     * This is the offset at the current moment, so daylight saving is included; it is read anew on
     * each access.
     */
    override val utcOffsetSeconds: Int get() = TimeZone.getDefault().getOffset(now()) / 1000

    override fun now(): Long = System.currentTimeMillis()
    override fun systemTimeZone(): String = ZoneId.systemDefault().id
    override fun systemLanguageTag(): String = Locale.getDefault().toLanguageTag()

    override fun accountBrowser(): AccountBrowser = HttpAccountBrowser()

    /** Opens [url] in the system browser; does nothing where the desktop has none. */
    override fun openUrl(url: String) {
        // getDesktop throws where the desktop is unsupported, hence the checks. A malformed URL or
        // a failed browse is ignored.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            runCatching { Desktop.getDesktop().browse(URI(url)) }
        }
    }

    /**
     * The clipboard is fetched on every use rather than kept.
     */
    private val clipboard get() = Toolkit.getDefaultToolkit().systemClipboard

    /**
     * An empty clipboard or non-text content gives null.
     */
    override fun clipboardText(): String? =
        runCatching { clipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()

    override fun setClipboardText(text: String) = clipboard.setContents(StringSelection(text), null)

    override val shareSupported = false
    override fun shareText(text: String): Boolean = false

    override suspend fun pickFile(title: String, extensions: List<String>): String? = withContext(Dispatchers.Main) {
        // In LOAD mode the dialog blocks until it is closed; on cancel the file is null, and so is
        // the result.
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        if (extensions.isNotEmpty()) {
            // Extensions are given without the dot and matched ignoring case: "pem" accepts
            // "id.PEM".
            dialog.setFilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase = true) } }
        }
        dialog.isVisible = true
        dialog.file?.let { File(dialog.directory, it).path }
    }


    override val cameraScanSupported = false
    override suspend fun scanQr(): String? = null

    override suspend fun qrFromFile(path: String): String? = withContext(Dispatchers.IO) {
        // A file that cannot be read, or that ImageIO cannot decode, gives null.
        runCatching { ImageIO.read(File(path)) }.getOrNull()?.let(::decodeQr)
    }

    override val clipboardImageSupported = true

    override suspend fun qrFromClipboardImage(): String? {
        val image = runCatching { clipboard.getData(DataFlavor.imageFlavor) as Image }.getOrNull() ?: return null
        // Images of other kinds are drawn into an RGB copy, because the ZXing luminance source
        // takes only a BufferedImage.
        val buffered = image as? BufferedImage ?: BufferedImage(
            image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB,
        ).also { it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() } }
        // Decoding runs off the UI thread.
        return withContext(Dispatchers.Default) { decodeQr(buffered) }
    }

    /**
     * Only ReaderException (no code found, bad checksum or format) maps to null; other errors
     * propagate.
     */
    private fun decodeQr(image: BufferedImage): String? = try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))).text
    } catch (e: ReaderException) {
        null
    }

    override val fullTunnelSupported = false
    /**
     * True only when the process runs as the user named root.
     */
    override val elevated: Boolean get() = System.getProperty("user.name") == "root"
    override val fullTunnelPrompt: String? = null
    override val systemProxySupported = false
    override val exitL3Supported = false
    override val exitL3Needs = ""

    /** The release feeds' text (the only caller): GitHub or its stand-in, through [UpdateDownloads]. */
    override suspend fun httpText(url: String): String = UpdateDownloads.text(url)

    /** "linux-x64", "windows-x64", "macos-arm64"…: the part of an asset's name that says where it runs. */
    private val system: String
        get() {
            // Examples: "Linux"/"amd64" → "linux-x64" and "Mac OS X"/"aarch64" → "macos-arm64"; an
            // unlisted OS gives its first lowercased word.
            val os = System.getProperty("os.name").lowercase()
            val name = when {
                os.startsWith("windows") -> "windows"
                os.startsWith("mac") -> "macos"
                else -> os.substringBefore(' ')
            }
            val arch = when (val a = System.getProperty("os.arch")) {
                "amd64", "x86_64" -> "x64"
                "aarch64" -> "arm64"
                else -> a
            }
            return "$name-$arch"
        }

    /** The installer package of each system and the program that installs it; other systems get the release page. */
    private val installers = mapOf("windows" to ("msi" to listOf("msiexec", "/i")), "macos" to ("dmg" to listOf("open")),
        "linux" to ("deb" to listOf("xdg-open")))

    override val updateInstallSupported = true
    override fun updateAsset(assets: List<AppAsset>): AppAsset? {
        // A system without an installer gets no asset. On Linux x64 the asset name must end in
        // "-linux-x64.deb".
        val ext = installers[system.substringBefore('-')]?.first ?: return null
        return assets.find { it.name.endsWith("-$system.$ext") }
    }

    /** Kept in <data>/updates and reused while its hash matches. */
    override suspend fun downloadUpdate(asset: AppAsset, sha256: String, onProgress: (received: Long, total: Long) -> Unit): File =
        UpdateDownloads.file(asset.downloadUrl, File(AppData.dir, "updates"), asset.name, sha256, onProgress)

    /** Hands the package to the system's installer: msiexec, `open` (the disk image), xdg-open (the package installer). */
    override suspend fun installUpdate(file: File): InstallResult = withContext(Dispatchers.IO) {
        // The installer's arguments come first and the file path last, as in msiexec /i <path>;
        // with no installer for the system, the command is the path alone.
        val command = installers[system.substringBefore('-')]?.second.orEmpty() + file.path
        try {
            // start() does not wait, so success means the installer was launched, not that
            // installation finished.
            ProcessBuilder(command).inheritIO().start()
            InstallResult(true, "Установщик открыт: закончите установку в нём и перезапустите DorvaVo")
        } catch (e: IOException) {
            InstallResult(false, "Не удалось открыть установщик ${command[0]}: ${e.message}")
        }
    }

    override val coreDownloadSupported = true

    /** Where a downloaded core lives; ConnectionService runs its `dorvavo-core`. */
    private fun coreDir(source: CoreSource) = File(AppData.dir, "core/${source.name}")

    override fun downloadedCore(source: CoreSource): String? {
        val dir = coreDir(source)
        // Both the binary and the tag must exist; the tag's trimmed text is returned.
        return File(dir, "tag").takeIf { File(dir, "dorvavo-core").isFile && it.isFile }?.readText()?.trim()
    }

    /**
     * The newest published release of the source's repository: its `dorvavo-core-<system>.zip`, checked
     * against the release's SHA256SUMS.txt, unpacked where [downloadedCore] looks.
     */
    override suspend fun downloadCore(source: CoreSource): String {
        val repo = source.repo ?: throw IOException("У источника «${source.label}» нет выпусков")
        // Only the first 15 releases the API returns are considered.
        val release = ReleaseFeed.newer(ReleaseFeed.releases(httpText(Outside.url("https://api.github.com/repos/$repo/releases?per_page=15"))), "0")
            ?: throw IOException("В github.com/$repo нет выпусков ядра")
        val name = "dorvavo-core-$system.zip"
        val asset = release.assets.find { it.name == name } ?: throw IOException("В выпуске ${release.tag} нет $name")
        val sums = release.checksums ?: throw IOException("В выпуске ${release.tag} нет SHA256SUMS.txt")
        // The sum is looked up by the exact asset name, and a missing one fails before the archive
        // is downloaded.
        val sha = ReleaseFeed.checksums(httpText(sums.downloadUrl))[name] ?: throw IOException("В SHA256SUMS.txt нет суммы для $name")
        val dir = coreDir(source)
        // The archive goes to a separate download folder, and no progress is reported.
        val zip = UpdateDownloads.file(asset.downloadUrl, File(dir, "download"), name, sha) { _, _ -> }
        withContext(Dispatchers.IO) {
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                    // Only the file names count: the package is flat.
                    val file = File(dir, File(entry.name).name)
                    // Entries that share a file name overwrite each other, so the last one wins.
                    file.outputStream().use { input.copyTo(it) }
                    // Only the core binary gets the execute bit.
                    if (file.name == "dorvavo-core") file.setExecutable(true)
                }
            }
            // The tag is written last, so downloadedCore reports a core only after its files are
            // unpacked.
            File(dir, "tag").writeText(release.tag)
        }
        return release.tag
    }

    /** DorvaVo's script key (hex): the `dorvavo.scripts.key` setting, so runs point it at a stand-in's key. */
    override val officialScriptKey: String get() = System.getProperty("dorvavo.scripts.key") ?: ""

    /** The built-in core's `inspect` (README, "The stand-in core") on the package and signature put in temporary files. */
    override fun inspectTransport(bytes: ByteArray, signature: ByteArray, authorKey: String): String {
        val script = File.createTempFile("dorvavo-script", null)
        val sig = File.createTempFile("dorvavo-script", ".sig")
        // The temporary files are deleted even when the core cannot be run.
        try {
            script.writeBytes(bytes)
            sig.writeBytes(signature)
            return runCore("inspect", script.path, sig.path, authorKey)
        } finally {
            script.delete()
            sig.delete()
        }
    }

    override suspend fun pickBundleFile(): ByteArray? =
        pickFile("Пакет транспорта", emptyList())?.let { withContext(Dispatchers.IO) { File(it).readBytes() } }

    /** The script at [url] and its detached signature at [url].sig, from GitHub or its stand-in. */
    override suspend fun downloadTransport(url: String): SignedTransport = withContext(Dispatchers.IO) {
        // The connection is closed even when reading fails; if either file is missing, the whole
        // download fails.
        fun bytes(address: String) = UpdateDownloads.open(address, 20_000).let { c -> try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() } }
        SignedTransport(bytes(url), bytes("$url.sig"))
    }

    override fun scriptSettingsPage(path: String, values: String): String = runCore("settings", path, values)

    override val settingsPageHost = DesktopSettingsPageHost

    /** Runs the built-in core with [args] and gives what it printed; DorvaVo's script key goes in its environment. */
    private fun runCore(vararg args: String): String {
        // Without the dorvavo.core setting there is nothing to run.
        val core = System.getProperty("dorvavo.core") ?: throw IOException("Встроенное ядро не найдено: программа запущена без него")
        // Errors are merged into the output, so the core's error messages come back as the result.
        val process = ProcessBuilder(listOf(core) + args).redirectErrorStream(true)
            .apply { environment()["DORVAVO_SCRIPT_KEY"] = officialScriptKey }.start()
        // The output is read to the end before waiting, so a full pipe cannot stall the core; the
        // text is returned whatever the exit code.
        return process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.also { process.waitFor() }
    }
}
