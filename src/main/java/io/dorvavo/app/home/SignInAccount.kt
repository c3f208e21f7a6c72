package io.dorvavo.app.home

import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.service.AppContainer

/**
 * Signs in to the Account banner's service; a failure is shown as a toast.
 */
internal suspend fun signInAccount(container: AppContainer, banner: HomeBanner.Account, toaster: Toaster) {
    runCatching { container.accounts.signIn(banner.kind) }
        .onFailure { toaster.show(it.message ?: "Вход не выполнен") }
}
