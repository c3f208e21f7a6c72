package io.dorvavo.android.platform

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import io.dorvavo.android.AndroidPlatform
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.InstallResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates on the phone: the APK for the device and its install through the package installer. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class AndroidUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val platform = AndroidPlatform(context)

    private fun apk(abi: String) = AppAsset("DorvaVo-2.0.0-androidApp-$abi-release.apk", "https://github.com/o/r/$abi.apk")

    @Test
    fun pickTakesTheDevicesAbiBeforeTheUniversalApk() {
        val universal = apk("universal")
        val own = apk(Build.SUPPORTED_ABIS[0])
        assertEquals(own, platform.updateAsset(listOf(universal, apk("mips"), own)))
        assertEquals(universal, AndroidUpdate.pick(listOf(apk("x86"), universal), listOf("arm64-v8a")))
        assertNull(AndroidUpdate.pick(listOf(apk("x86")), listOf("arm64-v8a")))
    }

    @Test
    fun installAnswersThroughTheReceiver() {
        val file = File(context.cacheDir, "update.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val packages = shadowOf(context.packageManager)
        // Runs the install until it waits for the installer, then answers as the installer does: the session's
        // status added to the intent committed with it (Robolectric's installer sends no status of its own).
        fun install(status: Int, message: String? = null): InstallResult {
            val result = CoroutineScope(Dispatchers.Unconfined).async { platform.installUpdate(file) }
            val id = context.packageManager.packageInstaller.mySessions.maxOf { it.sessionId }
            val committed = PendingIntent.getBroadcast(
                context, id, Intent(context, UpdateInstallReceiver::class.java).setPackage(context.packageName),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
            )
            committed.send(
                context, 0,
                Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
            )
            // Robolectric starts no receiver from the manifest: the broadcast goes to the one it names.
            val sent = shadowOf(context).broadcastIntents.last()
            assertEquals(UpdateInstallReceiver::class.java.name, sent.component!!.className)
            UpdateInstallReceiver().onReceive(context, sent)
            return result.getCompleted()
        }

        // Without the permission the settings screen for it opens.
        packages.setCanRequestPackageInstalls(false)
        assertEquals(false, runBlocking { platform.installUpdate(file) }.started)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)

        packages.setCanRequestPackageInstalls(true)
        assertEquals(InstallResult(true, "Обновлено."), install(PackageInstaller.STATUS_SUCCESS))
        assertEquals(
            InstallResult(false, "Android не смог установить обновление: INSTALL_FAILED_INVALID_APK."),
            install(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INVALID_APK"),
        )
        val conflict = install(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertTrue(!conflict.started && "подписано другим ключом" in conflict.message!!)

        // When Android asks the user, the receiver opens its confirmation screen instead of answering.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        assertEquals(confirm.action, shadowOf(context).nextStartedActivity.action)
    }
}
