/*
 * Holds Compose-observable state for one PHP hosting node, tied to a profile, and runs node
 * actions against the hosting service on the supplied coroutine scope. Each action goes through
 * act, which reads the profile and its phpNode reference, sets busy and clears error, then
 * launches the block in a job. A failure's message lands in error, and busy is cleared when the
 * job ends. The profile is re-read from the profile store on every access, so actions do nothing
 * once it is gone.
 */
package io.dorvavo.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.dorvavo.desktop.model.PhpHosts
import io.dorvavo.desktop.model.PhpNodeRef
import io.dorvavo.desktop.model.PhpNodeState
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PhpHostingService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Модель одного PHP-хостинг-сервера: состояние ноды ([state]), текущее действие ([busy])
 * и ошибка последнего действия ([error]).
 */
class HostingNodeModel(
    private val container: AppContainer,
    val profileId: String,
    private val scope: CoroutineScope,
) {
    private val service = container.phpHosting

    /**
     * Searched on every access, so this is null after the profile is deleted or if none has this
     * id.
     */
    val profile: Profile? get() = container.profiles.profiles.value.find { it.id == profileId }

    var state by mutableStateOf<PhpNodeState?>(null)
        private set

    var busy by mutableStateOf<String?>(null)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    private var job: Job? = null

    /**
     * Falls back to an empty token when there is no profile or phpNode.
     */
    val maskedToken: String
        get() = PhpHosts.maskToken(profile?.phpNode?.token.orEmpty())

    /** Спросить состояние ноды. */
    fun refresh() = act("Спрашиваю ноду…") { p, ref ->
        state = service.node(ref.siteUrl, ref.token, p.transport.cliName, p.value.trim())
    }

    fun start() = act("Запускаю ноду…") { p, ref ->
        state = service.start(ref.siteUrl, ref.token, p.transport.cliName, p.value.trim(), rehydrate = true)
    }

    fun stop() = act("Останавливаю ноду…") { p, ref ->
        service.stop(ref.siteUrl, ref.token, p.transport.cliName, p.value.trim())
        // Stop returns nothing, so the node is marked not running locally instead of being queried
        // again.
        state = PhpNodeState(running = false)
    }

    /** Открыть панель ноды по ссылке, которую вернул хостинг. */
    fun openPanel() = act("Открываю панель ноды…") { p, ref ->
        container.platform.openUrl(service.page(ref.siteUrl, ref.token, p.transport.cliName, p.value.trim()))
    }

    /**
     * Does not go through act, so it works even while an action is running, and does nothing
     * without a profile or token.
     */
    fun copyToken() {
        profile?.phpNode?.token?.let { container.platform.setClipboardText(it) }
    }

    /** Забыть хостинг: удалить профиль (токен ушёл с ним). */
    fun forget() {
        // Does not cancel a job that is already running.
        container.profiles.delete(profileId)
    }

    private fun act(
        label: String,
        block: suspend (Profile, PhpNodeRef) -> Unit,
    ) {
        val p = profile ?: return
        val ref = p.phpNode ?: return
        // Only one action runs at a time; a call made meanwhile is dropped, and busy and error
        // stay as they are.
        if (job?.isActive == true) return
        busy = label
        error = null
        // The block gets the p and ref read at call time, even if the profile changes while it
        // runs.
        job = scope.launch {
            try {
                block(p, ref)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Generic text is used when the exception has no message.
                error = e.message ?: "Не удалось связаться с хостингом"
            } finally {
                // Runs after success, failure and cancellation alike, so busy is never left set.
                busy = null
            }
        }
    }
}
