package io.dorvavo.app.settings

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Signs in to the account of the given kind, suspending until signIn returns.
 */
internal suspend fun signInAccount(
    container: AppContainer,
    kind: AccountKind,
) {
    container.accounts.signIn(kind)
}
