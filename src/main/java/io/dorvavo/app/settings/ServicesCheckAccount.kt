package io.dorvavo.app.settings

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Suspends the caller until the account check for this kind finishes.
 */
private suspend fun checkAccount(container: AppContainer, kind: AccountKind) {
    container.accounts.check(kind)
}
