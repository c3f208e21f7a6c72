/*
 * Downloads a core from the source and reports the outcome through Compose states: a message in
 * result, or the exception text in error; the finally block resets downloading and bumps downloads
 * on every exit, cancellation included.
 */
package io.dorvavo.app.settings

import androidx.compose.runtime.MutableState

import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.service.PlatformServices

import java.util.concurrent.CancellationException

internal suspend fun downloadCoreAndReport(
    platform: PlatformServices,
    source: CoreSource,
    tag: String,
    result: MutableState<String?>,
    error: MutableState<String?>,
    downloading: MutableState<Boolean>,
    downloads: MutableState<Int>,
) {
    try {
        val installedTag = platform.downloadCore(source)
        result.value = if (installedTag == tag) {
            "Уже последняя версия: $installedTag"
        } else {
            "Скачано ядро $installedTag"
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation skips the error message.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось скачать ядро"
    } finally {
        downloading.value = false
        downloads.value += 1
    }
}
