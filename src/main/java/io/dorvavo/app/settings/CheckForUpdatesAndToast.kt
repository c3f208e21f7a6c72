/*
 * Runs a manual update check and shows a toast only if the check leaves the state up to date.
 */
package io.dorvavo.app.settings

import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.model.UpdateState
import io.dorvavo.desktop.service.AppContainer

internal suspend fun checkForUpdatesAndToast(
    container: AppContainer,
    toaster: Toaster,
) {
    container.updates.check(manual = true)
    // State is read after check returns.
    if (container.updates.state.value == UpdateState.UpToDate) {
        toaster.show("У вас последняя версия")
    }
}
