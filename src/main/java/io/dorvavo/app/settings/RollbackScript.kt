package io.dorvavo.app.settings

import androidx.compose.runtime.MutableState
import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptUpdateMessages
import io.dorvavo.desktop.service.AppContainer

private suspend fun rollbackScript(
    container: AppContainer,
    script: InstalledScript,
    toast: Toaster,
    rev: MutableState<Int>,
) {
    // The toast shows report.latest as the version that was restored.
    val report = container.scriptUpdater.rollback(script.id)
    // The counter is bumped even when rollback fails, so observers re-read script state either
    // way.
    rev.value = rev.value + 1
    toast.show(if (report.installed) "Вернули версию ${report.latest}" else ScriptUpdateMessages.failure(report.code))
}
