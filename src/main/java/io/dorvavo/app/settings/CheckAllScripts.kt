package io.dorvavo.app.settings

import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.service.AppContainer

private suspend fun checkAllScripts(container: AppContainer, toast: Toaster) {
    // A count of zero means no script has an update.
    val count = container.scriptUpdater.checkAll()
    toast.show(
        if (count == 0) "Все транспорты свежие" else "Есть обновления: $count",
    )
}
