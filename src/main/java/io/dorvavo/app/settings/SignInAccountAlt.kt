package io.dorvavo.app.settings

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Behaves the same as signInAccount; both forward to accounts.signIn.
 */
internal suspend fun signInAccountAlt(
    container: AppContainer,
    kind: AccountKind,
) {
    container.accounts.signIn(kind)
}
