package io.dorvavo.app.settings

import androidx.compose.runtime.MutableState
import io.dorvavo.app.components.Toaster
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptUpdateMessages
import io.dorvavo.desktop.model.ScriptUpdateReport
import io.dorvavo.desktop.service.AppContainer

private suspend fun applyScriptUpdate(
    container: AppContainer,
    script: InstalledScript,
    report: ScriptUpdateReport,
    toast: Toaster,
    rev: MutableState<Int>,
) {
    // The wireBreak flag from the earlier check is passed on to apply.
    val updated = container.scriptUpdater.apply(script.id, report.wireBreak)
    // The bump happens before the toast and whether or not the install succeeded.
    rev.value = rev.value + 1
    toast.show(
        if (updated.installed) "${script.name}: теперь ${updated.latest}" else ScriptUpdateMessages.failure(updated.code),
    )
}
