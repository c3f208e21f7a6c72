package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.AuthAnswer
import io.dorvavo.desktop.model.AuthAttempt
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.DorvaVoId
import io.dorvavo.desktop.service.SignInSupport
import io.dorvavo.desktop.service.SignInWay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * Desktop implementation of [SignInSupport].
 *
 * There is no local webserver here. The sign-in returns to [redirectUri], and the host of the
 * desktop part hands the URL it caught to [deliver]. This class only receives the url and reads
 * it with [DorvaVoId.readReturn].
 *
 * Only one attempt is active at a time: a new [begin] closes the previous one. The arrivals
 * channel is unlimited so that [deliver] never blocks.
 *
 * @param clientId the public OIDC client id.
 * @param redirectUri the registered `redirect_uri` the sign-in returns to.
 * @param issuer the identity provider with realm.
 * @param open opens the sign-in page.
 */
class RedirectSignIn(
    override val clientId: String,
    private val redirectUri: String,
    override val issuer: String = DorvaVoId.ISSUER,
    private val open: (String) -> Unit,
) : SignInSupport {

    override fun newAttempt(): AuthAttempt = Pkce.newAttempt()

    override suspend fun begin(state: String): SignInWay {
        val way = Way(state)
        // Swapping current under the lock means two concurrent begins each close exactly the
        // attempt they replaced.
        val previous = synchronized(this) {
            val previous = current
            current = way
            previous
        }
        // the previous attempt can no longer receive anything; close it so its await does not hang
        previous?.close()
        return way
    }

    override fun openPage(url: String): Unit = open(url)

    /**
     * The host brought a link; hand it to the active attempt.
     *
     * Links that are not our redirect uri are ignored. Answers that [DorvaVoId.readReturn]
     * reports as foreign are not delivered. With no active attempt the link is dropped.
     *
     * @return whether this was our redirect uri.
     */
    fun deliver(url: String): Boolean {
        // Matching only the exact uri or the uri followed by "?" or "#" keeps a longer path that
        // merely starts with the same text from counting as ours.
        val ours = url == redirectUri ||
            url.startsWith("$redirectUri?") || url.startsWith("$redirectUri#")
        if (!ours) return false
        // The lock only guards reading current; sending happens outside it, and trySend on an
        // unlimited channel never waits, so a closed channel just drops the link.
        synchronized(this) { current }?.apply {
            // Answers whose state belongs to another attempt never reach arrivals, so await keeps
            // waiting for the right one.
            if (DorvaVoId.readReturn(url, state) !is AuthAnswer.Foreign) {
                arrivals.trySend(url)
            }
        }
        return true
    }

    /** One sign-in attempt waiting for its return link. */
    private inner class Way(val state: String) : SignInWay {
        override val redirectUri: String
            get() = this@RedirectSignIn.redirectUri

        /** Unlimited, so that [deliver] never blocks or fails on a full channel. */
        val arrivals = Channel<String>(Channel.UNLIMITED)

        override suspend fun await(): String = try {
            arrivals.receive()
        } catch (_: ClosedReceiveChannelException) {
            // closed by a newer begin or by close
            throw BotException("superseded", "Вход начат заново, этот закрыт. Повторите вход")
        }

        override fun close() {
            arrivals.close()
            // Clear current only if it is still this attempt; a newer begin may already have
            // replaced it, and that one must stay active.
            synchronized(this@RedirectSignIn) {
                if (current === this) current = null
            }
        }
    }

    /**
     * Guarded by the monitor of this object; read and written only inside synchronized(this).
     */
    private var current: Way? = null
}
