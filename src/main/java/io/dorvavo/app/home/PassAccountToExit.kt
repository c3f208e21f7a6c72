package io.dorvavo.app.home

import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.service.AppContainer

/**
 * Hands the account's sign-in to the exit node and reports the outcome, success or
 * failure, with a toast.
 */
internal suspend fun passAccountToExit(container: AppContainer, kind: AccountKind, toaster: Toaster) {
    // runCatching also catches cancellation, so a cancelled push still shows a failure toast; a
    // failure without a message falls back to the fixed text.
    runCatching { container.connection.pushAccountToExit(kind) }
        .onSuccess { toaster.show("Вход ${kind.label} передан ноде") }
        .onFailure { toaster.show(it.message ?: "Не удалось передать вход") }
}
