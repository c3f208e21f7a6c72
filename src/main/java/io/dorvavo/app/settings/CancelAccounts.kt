package io.dorvavo.app.settings

import io.dorvavo.desktop.service.Accounts

/**
 * Forwards to accounts.cancel; not suspending, so it can be called outside a coroutine.
 */
internal fun cancelAccounts(accounts: Accounts) {
    accounts.cancel()
}
