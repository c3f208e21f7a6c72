/*
 * Turns typed, pasted, file-read or QR-scanned text into a KeyResult and then adds what it
 * recognised. Every input path ends in onText, which classifies the first non-empty line at once,
 * cancels any earlier check and, after a 250 ms delay, runs the slow check that overwrites result.
 * add() reads the latest result together with the source that onText remembered. It then either
 * stores a profile directly or starts a bot or subscription add while busy is true, and returns
 * the screen to open.
 */
package io.dorvavo.app.add

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.app.nav.Dest
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.SubscriptionInvite
import io.dorvavo.desktop.service.AppContainer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Логика экрана «Добавить ключ»: распознаёт ссылку dorvavo://v1/…, ключ подписки
 * или ссылку из бота и добавляет распознанное.
 */
internal class AddKeyModel(private val container: AppContainer, private val scope: CoroutineScope) {

    var text by mutableStateOf(""); private set
    var result: KeyResult by mutableStateOf(KeyResult.Empty); private set
    var busy by mutableStateOf(false); private set

    /**
     * Holds the pending delayed check, so newer input can cancel it before a slow older check
     * overwrites the result for newer text.
     */
    private var job: Job? = null
    /**
     * Set by each onText call and read by add(); fromQr passes Qr, and every other input keeps
     * Link.
     */
    private var source: ProfileSource = ProfileSource.Link

    init {
        // Подхватываем ключ, переданный с другого экрана, и сбрасываем его.
        container.pendingKey.value?.let { onText(it) }
        // Cleared after reading, so another model built later from the same container does not
        // pick up the same key again.
        container.pendingKey.value = null
    }

    /** Ввод/вставка/открытие — с дебаунсом (250 мс) проверяем, что это ключ или код бота. */
    fun onText(value: String, from: ProfileSource = ProfileSource.Link) {
        text = value
        source = from
        job?.cancel()
        val first = firstLine(value)
        // Empty and Invalid are final here; the three prefix checks only mark the text as
        // Checking, and the real parsing happens in the delayed job.
        result = when {
            first.isEmpty() -> KeyResult.Empty
            first.startsWith("dorvavo://v1/") -> KeyResult.Checking
            SubscriptionInvite.looksLike(first) -> KeyResult.Checking
            DorvaVoBot.looksLike(first) -> KeyResult.Checking
            else -> KeyResult.Invalid(
                "Это не ключ подписки, не ссылка dorvavo:// и не ссылка из бота"
            )
        }
        if (result !is KeyResult.Checking) return
        job = scope.launch {
            // The delay is a cancellation point, so quick successive edits cancel the job before
            // any resolve, preview or decode call starts.
            delay(250)
            result = try {
                // The order differs from the quick check above: text accepted by both DorvaVoBot
                // and SubscriptionInvite is handled as a bot link here.
                when {
                    DorvaVoBot.looksLike(first) -> {
                        // Relies on connectToken returning a token for anything looksLike
                        // accepted; otherwise the exception falls to the generic handler below.
                        val token = DorvaVoBot.connectToken(first)!!
                        KeyResult.Bot(first, container.botApi.resolve(token))
                    }
                    SubscriptionInvite.looksLike(first) -> {
                        KeyResult.Subscription(container.subscription.previewKey(first))
                    }
                    else -> KeyResult.Profile(container.shareCodec.decode(first), first)
                }
            } catch (e: CancellationException) {
                // Rethrown so that a job cancelled by newer input ends without writing Invalid
                // over the newer result.
                throw e
            } catch (e: SubscriptionException) {
                KeyResult.Invalid(e.message ?: "Не удалось проверить ключ")
            } catch (e: BotException) {
                // notFound is replaced by a fixed explanation, and other bot failures show their
                // own message.
                KeyResult.Invalid(
                    if (e.notFound)
                        "Бот больше не обслуживает это подключение: подписка закончилась " +
                            "или подключение заменили. Возьмите новую ссылку в @sample_keys_helper"
                    else e.message ?: "Бот не ответил"
                )
            } catch (e: Exception) {
                KeyResult.Invalid(e.message ?: "Не удалось прочитать ссылку")
            }
        }
    }

    fun paste() {
        // A null clipboard is treated like an empty one, and surrounding whitespace is dropped
        // before the check.
        val clip = container.platform.clipboardText().orEmpty().trim()
        if (clip.isEmpty()) {
            text = ""
            result = KeyResult.Invalid("В буфере обмена пусто")
            return
        }
        onText(clip)
    }

    fun fromFile() {
        scope.launch {
            val path = container.platform.pickFile(
                "Файл с ключом или ссылкой",
                listOf("txt", "json", "conf", "dorvavo", "key"),
            ) ?: return@launch
            // A null from readTextFile and blank file content both lead to the same Invalid
            // message.
            val content = container.platform.readTextFile(path)?.trim()
            if (!content.isNullOrEmpty()) onText(content)
            else result = KeyResult.Invalid("Файл пустой или слишком большой")
        }
    }

    fun fromQr() {
        val platform = container.platform
        scope.launch {
            // Без камеры — картинка из файла, затем картинка из буфера обмена.
            val decoded = try {
                when {
                    // With a camera only the scan is used. Otherwise a picked image is tried
                    // first, then, if nothing was picked or decoded, a clipboard image where
                    // supported.
                    platform.cameraScanSupported -> platform.scanQr()
                    else -> {
                        val path = platform.pickFile("QR-код", listOf("png", "jpg", "jpeg", "bmp", "gif"))
                        path?.let { platform.qrFromFile(it) }
                            ?: if (platform.clipboardImageSupported) platform.qrFromClipboardImage() else null
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any scan or decode failure is treated like "no QR found".
                null
            }
            if (!decoded.isNullOrBlank()) onText(decoded.trim(), ProfileSource.Qr)
            else result = KeyResult.Invalid("QR-код не найден")
        }
    }

    /** Добавляет распознанный ключ/подключение и возвращает куда уйти дальше. */
    fun add(): Dest? = when (val r = result) {
        is KeyResult.Profile -> {
            // Uses the source recorded by the onText call that produced this result.
            val profile = Profile.fromShare(r.config, container.profiles.newId(), container.platform.now(), source)
            container.profiles.upsert(profile)
            container.settings.update { it.copy(selectedProfileId = profile.id) }
            Dest.Profile(profile.id)
        }
        is KeyResult.Bot -> {
            // busy stays true until the background add finishes or fails.
            busy = true
            scope.launch {
                try {
                    val profile = container.bot.addLink(r.link)
                    container.settings.update { it.copy(selectedProfileId = profile.id) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    result = KeyResult.Invalid(e.message ?: "Не удалось добавить подключение из бота")
                } finally {
                    busy = false
                }
            }
            // Returned straight away while the add is still running; a later failure only shows up
            // as an Invalid result.
            Dest.Account
        }
        is KeyResult.Subscription -> {
            // A preview that cannot be added returns null and changes no state.
            if (!r.canAdd) {
                null
            } else {
                busy = true
                scope.launch {
                    try {
                        container.subscription.addKey(r.preview)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        result = KeyResult.Invalid(e.message ?: "Не удалось подключить подписку")
                    } finally {
                        busy = false
                    }
                }
                Dest.Account
            }
        }
        else -> null
    }

    private fun firstLine(t: String) = t.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
}
