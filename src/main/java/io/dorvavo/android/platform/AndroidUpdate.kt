/*
 * Installs a downloaded update APK through the Android package installer and turns the installer's
 * asynchronous answer into a suspend result. install checks the file and the unknown-sources
 * permission, streams the APK into a new session, registers a deferred under the session id in a
 * shared concurrent map, commits with a broadcast PendingIntent, then waits up to 15 minutes
 * (900000 ms). answer completes the deferred registered for a session id. On timeout, install
 * reports success with a "waiting for confirmation" message rather than failure.
 */
package io.dorvavo.android.platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.dorvavo.desktop.model.AppAsset
import io.dorvavo.desktop.model.InstallResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Installs downloaded update APKs through the Android package installer.
 * The APK is written into an install session and the result is delivered back
 * by the installer broadcast.
 */
object AndroidUpdate {
    /**
     * Maps each live session id to its pending result; install removes the entry after the wait
     * ends or the copy fails, so late answers find nothing.
     */
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<InstallResult>>()

    /** Android tries ABI matches first before falling back to a universal APK. */
    fun pick(assets: List<AppAsset>, abis: List<String>): AppAsset? =
        abis.firstNotNullOfOrNull { abi -> assets.firstOrNull { it.name.endsWith("-androidApp-$abi-release.apk") } }
            ?: assets.firstOrNull { it.name.endsWith("-androidApp-universal-release.apk") }

    suspend fun install(context: Context, path: String): InstallResult {
        val file = File(path)
        if (!file.isFile) return InstallResult(false, "Файл обновления пропал: скачайте заново")
        val pm = context.packageManager
        // Without this permission the settings screen is opened and install returns failure at
        // once; the user must retry after granting it.
        if (!pm.canRequestPackageInstalls()) {
            context.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return InstallResult(false, "Разрешите DorvaVo устанавливать приложения и нажмите «Повторить».")
        }
        val installer = pm.packageInstaller
        // The session id is both the map key and the PendingIntent request code, which keeps each
        // session's broadcast intent distinct.
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                // API 31+ lets the update skip the user confirmation where
                // Android allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                )
            },
        )
        val done = CompletableDeferred<InstallResult>()
        // Registered before commit so an answer that arrives quickly still finds its deferred.
        waiting[id] = done

        try {
            installer.openSession(id).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("dorvavo-update.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the written bytes to the session before it is committed.
                        session.fsync(output)
                    }
                }
                // FLAG_MUTABLE lets the installer add its status extras to this intent before
                // sending the broadcast.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, id, Intent(context, UpdateInstallReceiver::class.java).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(pendingIntent.intentSender)
            }
        } catch (e: Exception) {
            // A failed copy or commit leaves no session behind and nothing waiting for its answer.
            waiting.remove(id)
            installer.abandonSession(id)
            throw e
        }
        // Wait until the package installer reports the result, or give up
        // after the timeout.
        return withTimeoutOrNull(15 * 60_000L) { done.await() }.also { waiting.remove(id) }
            ?: InstallResult(true, "Жду подтверждения установки в окне Android.")
    }

    internal fun answer(sessionId: Int, status: Int, message: String?) {
        // An id with no entry, for example after a timeout, is ignored; a deferred keeps only its
        // first completion.
        waiting[sessionId]?.complete(when (status) {
            PackageInstaller.STATUS_SUCCESS -> InstallResult(true, "Обновлено.")
            PackageInstaller.STATUS_FAILURE_ABORTED -> InstallResult(
                false,
                "Установка отменена. Нажмите «Повторить», когда будете готовы.",
            )
            // Conflict and incompatibility both map to the signing-key message.
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> InstallResult(
                false,
                "Android не принял обновление: оно подписано другим ключом. Скачайте приложение с GitHub заново.",
            )
            // Any other status gets a generic failure, with the installer's message appended only
            // when it is non-null.
            PackageInstaller.STATUS_FAILURE_STORAGE -> InstallResult(false, "Не хватает места для обновления.")
            else -> InstallResult(false, "Android не смог установить обновление${message?.let { ": $it" } ?: ""}.")
        })
    }
}
