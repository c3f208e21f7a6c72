package io.dorvavo.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.InstallResult
import io.dorvavo.desktop.model.SignedTransport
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
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/** What the desktop (AWT, the JDK) offers the app; what it cannot do is answered false or null. */
object DesktopPlatform : PlatformServices {
    private const val UPDATES = "App updates and the core's download: check, banner, download, verify, install; the Core and About pages"
    private const val SCRIPTS = "Scripts (JS transports): import, inspect, install, enable, update, roll back, settings pages"

    /** Text files bigger than this are not read. */
    private const val MAX_TEXT = 1L shl 20

    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override val kind = PlatformKind.Desktop
    override val appVersion = "1.0.0"
    override val clientRepo = "dorvavo/DorvaVo"
    override val coreVersion = "—"
    override val deviceName: String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getProperty("os.name")
    override val utcOffsetSeconds: Int get() = TimeZone.getDefault().getOffset(now()) / 1000

    override fun now(): Long = System.currentTimeMillis()
    override fun systemTimeZone(): String = ZoneId.systemDefault().id
    override fun systemLanguageTag(): String = Locale.getDefault().toLanguageTag()

    /** Opens [url] in the system browser; does nothing where the desktop has none. */
    override fun openUrl(url: String) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            runCatching { Desktop.getDesktop().browse(URI(url)) }
        }
    }

    private val clipboard get() = Toolkit.getDefaultToolkit().systemClipboard

    override fun clipboardText(): String? =
        runCatching { clipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()

    override fun setClipboardText(text: String) = clipboard.setContents(StringSelection(text), null)

    override val shareSupported = false
    override fun shareText(text: String): Boolean = false

    override suspend fun pickFile(title: String, extensions: List<String>): String? = withContext(Dispatchers.Main) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        if (extensions.isNotEmpty()) {
            dialog.setFilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase = true) } }
        }
        dialog.isVisible = true
        dialog.file?.let { File(dialog.directory, it).path }
    }

    override suspend fun readTextFile(path: String): String? = withContext(Dispatchers.IO) {
        val file = File(path)
        if (!file.isFile || file.length() > MAX_TEXT) null else runCatching { file.readText() }.getOrNull()
    }

    override fun qrMatrix(text: String): Array<BooleanArray> {
        val hints = mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8")
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }

    override val cameraScanSupported = false
    override suspend fun scanQr(): String? = null

    override suspend fun qrFromFile(path: String): String? = withContext(Dispatchers.IO) {
        runCatching { ImageIO.read(File(path)) }.getOrNull()?.let(::decodeQr)
    }

    override val clipboardImageSupported = true

    override suspend fun qrFromClipboardImage(): String? {
        val image = runCatching { clipboard.getData(DataFlavor.imageFlavor) as Image }.getOrNull() ?: return null
        val buffered = image as? BufferedImage ?: BufferedImage(
            image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB,
        ).also { it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() } }
        return withContext(Dispatchers.Default) { decodeQr(buffered) }
    }

    private fun decodeQr(image: BufferedImage): String? = try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))).text
    } catch (e: ReaderException) {
        null
    }

    override val fullTunnelSupported = false
    override val elevated: Boolean get() = System.getProperty("user.name") == "root"
    override val fullTunnelPrompt: String? = null
    override val systemProxySupported = false
    override val exitL3Supported = false
    override val exitL3Needs = ""

    override suspend fun httpText(url: String): String {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20)).GET().build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()}")
        return response.body()
    }

    override val updateInstallSupported = false
    override fun updateAsset(assets: List<AppAsset>): AppAsset? = throw NotImplementedError(UPDATES)
    override suspend fun downloadUpdate(asset: AppAsset, sha256: String, onProgress: (received: Long, total: Long) -> Unit): File =
        throw NotImplementedError(UPDATES)
    override suspend fun installUpdate(file: File): InstallResult = throw NotImplementedError(UPDATES)

    override val coreDownloadSupported = true
    /** Nothing downloads a core yet, so there is none. */
    override fun downloadedCore(source: CoreSource): String? = null
    override suspend fun downloadCore(source: CoreSource): String = throw NotImplementedError(UPDATES)

    override val officialScriptKey = ""
    override fun inspectTransport(bytes: ByteArray, signature: ByteArray, authorKey: String): String =
        throw NotImplementedError(SCRIPTS)
    override suspend fun pickBundleFile(): ByteArray? =
        pickFile("Пакет транспорта", emptyList())?.let { withContext(Dispatchers.IO) { File(it).readBytes() } }
    override suspend fun downloadTransport(url: String): SignedTransport = throw NotImplementedError(SCRIPTS)
}
