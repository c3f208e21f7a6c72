package io.dorvavo.app.settings

import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Checks the account of the given kind through container.accounts.
 */
internal suspend fun checkAccount(
    container: AppContainer,
    kind: AccountKind,
) {
    container.accounts.check(kind)
}
