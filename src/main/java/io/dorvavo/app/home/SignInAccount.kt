package io.dorvavo.app.home

import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.service.AppContainer

/**
 * Only Account banners can be signed in; another banner kind fails the cast and is shown as a
 * failure toast.
 */
internal suspend fun signInAccount(container: AppContainer, banner: HomeBanner, toaster: Toaster) {
    runCatching { (banner as HomeBanner.Account).let { container.accounts.signIn(it.kind) } }
        .onFailure { toaster.show(it.message ?: "Вход не выполнен") }
}
