package io.dorvavo.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.dorvavo.android.platform.AndroidUpdate
import io.dorvavo.android.web.WebViewAccountBrowser
import io.dorvavo.desktop.data.UpdateDownloads
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.InstallResult
import io.dorvavo.desktop.model.SignedTransport
import io.dorvavo.desktop.service.AccountBrowser
import io.dorvavo.desktop.service.NoSettingsPageHost
import io.dorvavo.desktop.service.PlatformKind
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.desktop.service.SettingsPageHost
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the phone offers the app; what it cannot do here is answered false, null or with a message. */
class AndroidPlatform(private val context: Context) : PlatformServices {
    override val kind = PlatformKind.Android
    override val appVersion: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    override val clientRepo = "dorvavo/DorvaVo"
    override val coreVersion = "—"
    override val deviceName: String = Build.MODEL
    /**
     * getOffset takes this instant, so daylight saving counts. It is in milliseconds: 10_800_000
     * ms is +3 h, which is 10800 s.
     */
    override val utcOffsetSeconds: Int get() = TimeZone.getDefault().getOffset(now()) / 1000

    override fun now(): Long = System.currentTimeMillis()
    override fun systemTimeZone(): String = TimeZone.getDefault().id
    override fun systemLanguageTag(): String = Locale.getDefault().toLanguageTag()

    override fun accountBrowser(): AccountBrowser = WebViewAccountBrowser()

    /** Opens [url] in the phone's browser; does nothing when no app opens it. */
    override fun openUrl(url: String) {
        runCatching {
            // startActivity throws ActivityNotFoundException when no app handles the link;
            // runCatching swallows it. The context here is the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Looked up again on every access.
     */
    private val clipboard get() = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Null when there is no clip, when the clip has no items, or when its first item holds no
     * text.
     */
    override fun clipboardText(): String? = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()

    override fun setClipboardText(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("DorvaVo", text))

    override val shareSupported = true

    /** The system share sheet with [text]. */
    override fun shareText(text: String): Boolean = runCatching {
        // A null chooser title leaves the system's own heading.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Returns false only when starting the chooser throws. Whether the user really shared is
        // not reported.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess

    /** No file dialog here: nothing is picked. */
    override suspend fun pickFile(title: String, extensions: List<String>): String? = null


    override val cameraScanSupported = false
    override suspend fun scanQr(): String? = null

    override suspend fun qrFromFile(path: String): String? = withContext(Dispatchers.IO) {
        // decodeFile gives null for a missing or non-image file, and so does this.
        val bitmap = BitmapFactory.decodeFile(path) ?: return@withContext null
        // One ARGB int per pixel: a 4000×3000 photo needs 12 million ints, about 48 MB.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        try {
            // ReaderException covers "no code found" as well as checksum and format errors. Each
            // of them yields null.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
    }

    override val clipboardImageSupported = false
    override suspend fun qrFromClipboardImage(): String? = null

    override val fullTunnelSupported = false
    override val elevated = false
    override val fullTunnelPrompt: String? = null
    override val systemProxySupported = false
    override val exitL3Supported = false
    override val exitL3Needs = "Выход L3 с телефона не поддерживается"

    override suspend fun httpText(url: String): String = UpdateDownloads.text(url)

    override val updateInstallSupported = true

    /** The APK for the phone's ABIs, else the universal one. */
    override fun updateAsset(assets: List<AppAsset>): AppAsset? = AndroidUpdate.pick(assets, Build.SUPPORTED_ABIS.toList())

    /**
     * Files land in cacheDir/updates under the asset's name, with the expected sha256 handed to
     * UpdateDownloads.
     */
    override suspend fun downloadUpdate(asset: AppAsset, sha256: String, onProgress: (received: Long, total: Long) -> Unit): File =
        UpdateDownloads.file(asset.downloadUrl, File(context.cacheDir, "updates"), asset.name, sha256, onProgress)

    override suspend fun installUpdate(file: File): InstallResult = AndroidUpdate.install(context, file.path)

    override val coreDownloadSupported = false
    override fun downloadedCore(source: CoreSource): String? = null
    /**
     * Always throws, in line with coreDownloadSupported = false.
     */
    override suspend fun downloadCore(source: CoreSource): String = throw IOException("На телефоне ядро не скачивается")

    override val officialScriptKey = ""
    /**
     * Always throws: no script transport is inspected, downloaded or configured here.
     */
    override fun inspectTransport(bytes: ByteArray, signature: ByteArray, authorKey: String): String =
        throw IOException("На телефоне скрипты не проверяются")
    override suspend fun pickBundleFile(): ByteArray? = null
    override suspend fun downloadTransport(url: String): SignedTransport = throw IOException("На телефоне скрипты не скачиваются")
    override fun scriptSettingsPage(path: String, values: String): String = throw IOException("На телефоне скрипты не настраиваются")
    override val settingsPageHost: SettingsPageHost = NoSettingsPageHost
}
