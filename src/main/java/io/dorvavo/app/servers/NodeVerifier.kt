package io.dorvavo.app.servers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.model.isActive
import io.dorvavo.desktop.model.profile
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.ConnectionService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Honestly checks a node: the protocol handshake, a site fetched
 * through the tunnel, the exit address equal to the server's own,
 * and then waits for the primary transport to come up.
 * Runs against [ConnectionService].
 */
class NodeVerifier(
    private val container: AppContainer,
    private val timeoutMs: Long = 150_000,
    private val pollMs: Long = 400,
    private val retryMs: Long = 4_000,
    private val now: () -> Long = { container.platform.now() },
) {
    // Progress text for the UI; set to null in the finally block, so it is non-null only while
    // verify is running.
    var stage: String? by mutableStateOf<String?>(null)
        private set

    private var stop = false

    // Checked on every poll, so both loops end within one poll interval; verify clears it again on
    // entry.
    fun stopWaiting() {
        stop = true
    }

    data class Result(
        val ip: String?,
        val primaryUp: Boolean,
    )

    suspend fun verify(
        candidate: Profile,
        serverAddresses: Set<String>,
        primary: TransportType?,
    ): Result {
        val service = container.connection
        stop = false
        stage = "Подключаюсь к ноде…"
        try {
            // confirming the switch: the live state differs from the one
            // before connecting and belongs to this exact node
            val before = service.state.value
            service.connect(candidate, ConnectionMode.Client)

            // One deadline covers both the handshake loop and the wait for the primary transport,
            // so the second loop only gets the time the first one left over.
            val deadlineMs = now() + timeoutMs
            var lastExitError = ""
            var switched = false
            var verifiedIp: String? = null
            while (true) {
                if (stop) throw NodeWizardException("Проверка остановлена: нода пока не ответила")
                if (now() > deadlineMs) {
                    throw NodeWizardException(
                        if (lastExitError.isNotEmpty()) {
                            "Канал поднялся, но запрос через него не прошёл: $lastExitError"
                        } else {
                            "Нода не ответила: проверьте, что сервер доступен, а документ и ключ совпадают"
                        },
                    )
                }
                val state = service.state.value
                // Before the switch, a state equal to the pre-connect one or naming another
                // profile is ignored. Once switched, any such state means the user or something
                // else took the connection over.
                if (state != before && state.profile?.id == candidate.id) {
                    switched = true
                } else if (switched) {
                    throw NodeWizardException("Проверку прервало отключение или другое подключение")
                }
                if (switched && state is ConnectionState.Failed) {
                    // fail at once with the reported reason instead of
                    // waiting out the whole deadline
                    throw NodeWizardException(state.message)
                }
                if (switched && state is ConnectionState.Connected) {
                    stage = when {
                        service.captcha.value != null ->
                            "Яндекс просит пройти проверку: пройдите её в открывшемся окне"
                        lastExitError.isNotEmpty() ->
                            "Канал поднялся, пробую открыть сайт через него ещё раз…"
                        else -> "Канал поднялся, открываю сайт через него…"
                    }
                    when (val exit = service.exitAddress.value) {
                        is ExitAddress.Known -> {
                            // An empty address set skips the comparison and accepts whatever exit
                            // IP comes back.
                            if (serverAddresses.isNotEmpty() && exit.ip !in serverAddresses) {
                                throw NodeWizardException(
                                    "Запрос вышел с адреса ${exit.ip}, а не с адреса сервера",
                                )
                            }
                            verifiedIp = exit.ip
                            break
                        }
                        is ExitAddress.NotCheckable -> break // the exit address can't be checked here
                        is ExitAddress.Unavailable -> {
                            lastExitError = exit.reason
                            // Waits retryMs before asking for a fresh exit check, then also waits
                            // pollMs below, about 4.4 s per retry with the defaults.
                            delay(retryMs)
                            service.refreshExitAddress()
                        }
                        ExitAddress.Unknown -> Unit
                    }
                }
                delay(pollMs)
            }

            // the node confirmed; now let the user's main transport come
            // back too. A parallel canal is allowed to fail and recover,
            // so wait for it instead of demanding it right now
            primary?.let { type -> stage = "Жду канал через ${type.shortLabel}…" }
            while (!stop && now() < deadlineMs && !primaryLive(primary, service)) {
                // The connection moved to another profile, so the transport no longer belongs to
                // this node.
                if (service.state.value.profile?.id != candidate.id) break
                delay(pollMs)
            }

            // Reaching the deadline or a stop here does not throw; the caller sees primaryUp =
            // false instead.
            return Result(verifiedIp, primaryLive(primary, service))
        } catch (e: CancellationException) {
            // Rethrown before the general handler so that cancelling the coroutine neither
            // disconnects nor turns into a wizard error.
            throw e
        } catch (e: Exception) {
            // leave no half-open canal behind
            val state = service.state.value
            // Disconnects only if this node's connection is still the active one, so a connection
            // that replaced it is left alone.
            if (state.profile?.id == candidate.id && state.isActive) {
                service.disconnect()
            }
            throw (e as? NodeWizardException)
                ?: NodeWizardException(e.message ?: "Проверка не прошла")
        } finally {
            stage = null
        }
    }

    // With no primary transport requested, this counts as live at once.
    private fun primaryLive(type: TransportType?, service: ConnectionService): Boolean =
        type == null || service.traffic.value.activeTransport == type.cliName
}
