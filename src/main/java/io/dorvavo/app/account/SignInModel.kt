package io.dorvavo.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.dorvavo.desktop.model.AuthAnswer
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.DorvaVoId
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.SignInWay

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The desktop sign-in flow and its screen state: opening the login page,
 * waiting for the return, the code exchange and finishing the login.
 */
class SignInModel(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    /** How long to wait for the return before the attempt expires. */
    private val waitMs: Long = WAIT_MS,
) {
    private var job: Job? = null

    /** The attempt's way back, while one is waiting. Closed on every way out. */
    private var way: SignInWay? = null

    var ui by mutableStateOf<SignInUi>(SignInUi.Idle)
        private set

    /** Opens the browser and waits for the return. No-op while already running. */
    fun start() {
        // A second start() while one attempt runs would open a second page and overwrite the
        // stored way back.
        if (job?.isActive == true) return
        ui = SignInUi.Opening
        job = scope.launch {
            try {
                run()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled attempt stays cancelled and cancel() can leave the
                // screen on Idle instead of Failed.
                throw e
            } catch (e: Exception) {
                ui = SignInUi.Failed(GENERIC)
            } finally {
                // Covers every exit of run(), including a throw after begin(); after cancel() the
                // field may hold a newer attempt's way, which cancel() leaves to that attempt.
                if (job === coroutineContext[Job]) way?.close()
            }
        }
    }

    /** Gives up on the attempt and closes its way back. */
    fun cancel() {
        job?.cancel()
        // Cleared so the next start() is not blocked by the old job's isActive check.
        job = null
        way?.close()
        ui = SignInUi.Idle
    }

    /** Opens the login page again, without starting a new attempt. */
    fun reopen() {
        (ui as? SignInUi.Waiting)?.let { container.signIn.openPage(it.pageUrl) }
    }

    /** Copies the login page link to the clipboard. */
    fun copyLink() {
        (ui as? SignInUi.Waiting)?.let { container.platform.setClipboardText(it.pageUrl) }
    }

    private suspend fun run() {
        val signIn = container.signIn
        // Without a client id no login link can be built, so nothing is opened and no way back is
        // begun.
        if (signIn.clientId.isBlank()) {
            ui = SignInUi.Failed(NO_CLIENT)
            return
        }
        val attempt = signIn.newAttempt()
        val way = try {
            signIn.begin(attempt.state)
        } catch (e: BotException) {
            ui = SignInUi.Failed(e.message ?: GENERIC)
            return
        }
        // Stored so the finally in start() and cancel() can close it.
        this.way = way
        val pageUrl = DorvaVoId.authorizeUrl(
            clientId = signIn.clientId,
            redirectUri = way.redirectUri,
            attempt = attempt,
            issuer = signIn.issuer,
        )
        signIn.openPage(pageUrl)
        ui = SignInUi.Waiting(pageUrl)

        // Returns that aren't ours (Foreign) are skipped: keep waiting until
        // a real return arrives or the time runs out.
        val answer = try {
            // Null means the wait passed waitMs with no usable return: 15 * 60 * 1000 = 900000 ms,
            // fifteen minutes, by default.
            withTimeoutOrNull(waitMs) {
                var answer: AuthAnswer
                do {
                    val reply = way.await()
                    // The attempt's state is passed so a return carrying another state is seen as
                    // Foreign and skipped.
                    answer = DorvaVoId.readReturn(reply, attempt.state)
                } while (answer == AuthAnswer.Foreign)
                answer
            }
        } catch (e: BotException) {
            ui = SignInUi.Failed(e.message ?: GENERIC)
            return
        }
        // Closed before the exchange, which still needs way.redirectUri; the exchange must use the
        // same redirect URI the page was opened with.
        way.close()
        when (answer) {
            null -> ui = SignInUi.Expired
            // Kept only so the when covers every AuthAnswer case; the loop returns a non-Foreign
            // answer or null.
            AuthAnswer.Foreign -> Unit // unreachable: the loop above repeats on it
            is AuthAnswer.Refused -> ui = SignInUi.Failed(refusal(answer.error))
            is AuthAnswer.Code -> {
                ui = SignInUi.Checking
                val exchanged = try {
                    // The verifier from the same attempt that built the page link has to go with
                    // the code.
                    container.bot.exchange(answer.code, attempt.verifier, way.redirectUri)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: BotException) {
                    ui = SignInUi.Failed(e.message ?: GENERIC)
                    return
                }
                ui = SignInUi.Preparing
                container.bot.completeLogin(exchanged)
                ui = SignInUi.Done
            }
        }
    }

    /**
     * An unknown error code is shown to the user inside the message.
     */
    private fun refusal(error: String): String = when (error) {
        "access_denied" -> "Вход отменён"
        "temporarily_unavailable" -> "Страница входа временно недоступна, попробуйте позже"
        else -> "Страница входа вернула ошибку ($error). Попробуйте ещё раз"
    }

    private companion object {
        const val GENERIC = "Не получилось войти"
        const val NO_CLIENT = "Вход в этой сборке выключен: в ней нет клиента входа"
        const val WAIT_MS = 15 * 60 * 1000L
    }
}
