package io.dorvavo.desktop.service

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.InstallResult
import io.dorvavo.desktop.model.SignedTransport
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the app needs from the platform it runs on: OS services, files, versions and the core. */
interface PlatformServices {
    val kind: PlatformKind
    val appVersion: String
    /** The app's GitHub repository, "owner/name". */
    val clientRepo: String
    val coreVersion: String
    val deviceName: String
    val utcOffsetSeconds: Int

    /** Epoch milliseconds. */
    fun now(): Long
    fun systemTimeZone(): String
    fun systemLanguageTag(): String

    /** A new random node key: 32 bytes as hex. */
    fun newSecret(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun openUrl(url: String)
    /** A new browser page for signing in to third-party accounts. */
    fun accountBrowser(): AccountBrowser
    fun clipboardText(): String?
    fun setClipboardText(text: String)
    val shareSupported: Boolean
    /** Hands [text] to the system share sheet; false when it did not go through. */
    fun shareText(text: String): Boolean

    /** A file the user picks (a path), null when cancelled. */
    suspend fun pickFile(title: String, extensions: List<String>): String?
    /** The file's text, null when unreadable or too big (over 1 MiB). */
    suspend fun readTextFile(path: String): String? = withContext(Dispatchers.IO) {
        val file = File(path)
        // 1L shl 20 is 1,048,576 bytes. A directory, a missing file or a read error also gives
        // null.
        if (!file.isFile || file.length() > 1L shl 20) null else runCatching { file.readText() }.getOrNull()
    }

    /** The QR code of [text] as rows of modules, dark = true. */
    fun qrMatrix(text: String): Array<BooleanArray> {
        // A margin of 0 leaves out the quiet zone, so whoever draws the matrix must add the white
        // border around it.
        val hints = mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8")
        // A requested size of 0×0 yields one matrix cell per QR module, so the array's size is the
        // QR code's own module count.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // Rows are indexed by y, so the result is read as matrix[y][x].
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }
    val cameraScanSupported: Boolean
    suspend fun scanQr(): String?
    suspend fun qrFromFile(path: String): String?
    val clipboardImageSupported: Boolean
    suspend fun qrFromClipboardImage(): String?

    val fullTunnelSupported: Boolean
    val elevated: Boolean
    /** What the OS will ask before bringing up the full tunnel; null when it cannot ask. */
    val fullTunnelPrompt: String?
    val systemProxySupported: Boolean
    val exitL3Supported: Boolean
    /** What L3 exit still needs on this device; empty when nothing. */
    val exitL3Needs: String

    suspend fun httpText(url: String): String
    val updateInstallSupported: Boolean
    /** The asset of a release that installs on this platform. */
    fun updateAsset(assets: List<AppAsset>): AppAsset?
    suspend fun downloadUpdate(asset: AppAsset, sha256: String, onProgress: (received: Long, total: Long) -> Unit): File
    suspend fun installUpdate(file: File): InstallResult

    val coreDownloadSupported: Boolean
    /** The tag of the core downloaded from [source], null when none. */
    fun downloadedCore(source: CoreSource): String?
    /** Downloads the latest core from [source] and gives its tag. */
    suspend fun downloadCore(source: CoreSource): String

    /** DorvaVo's own script-signing key, hex. */
    val officialScriptKey: String
    /** The core's verdict on a script transport, as JSON text. */
    fun inspectTransport(bytes: ByteArray, signature: ByteArray, authorKey: String): String
    suspend fun pickBundleFile(): ByteArray?
    suspend fun downloadTransport(url: String): SignedTransport
    /** The core's settings page of the script package at [path] with a profile's [values] (a JSON object), as JSON text. */
    fun scriptSettingsPage(path: String, values: String): String
    /** Where script settings pages are shown. */
    val settingsPageHost: SettingsPageHost
}
