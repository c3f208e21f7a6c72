package io.dorvavo.app.settings

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Suspends the caller until sign-in for this kind finishes.
 */
private suspend fun signInAccount(container: AppContainer, kind: AccountKind) {
    container.accounts.signIn(kind)
}
