/*
 * Sign-in support that refuses sign-in: newAttempt and begin throw a BotException tagged
 * unsupported, while openPage ignores its url.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.BotException

/** Вход здесь не поддерживается. */
object NoSignIn : SignInSupport {
    override val clientId: String get() = ""
    private fun unsupported(): Nothing =
        throw BotException("unsupported", "Вход здесь не поддерживается")
    override fun newAttempt(): Nothing = unsupported()
    override suspend fun begin(state: String): Nothing = unsupported()
    override fun openPage(url: String) {}
}
