package io.dorvavo.app.servers

import io.dorvavo.app.components.Toaster
import io.dorvavo.app.nav.AppNavigator
import io.dorvavo.app.nav.Dest
import java.util.concurrent.CancellationException

/** Принять и открыть: при успехе открыть профиль, при ошибке показать сообщение. */
internal class AdoptAndOpenTask(
    private val model: NodeEditorModel,
    private val navigator: AppNavigator,
    private val toaster: Toaster,
) {
    suspend operator fun invoke() {
        // Any throwable from adopt() lands in onFailure; navigation happens only on success. A
        // null message falls back to the fixed text.
        runCatching { model.adopt() }
            .onSuccess { navigator.open(Dest.Give(it.id)) }
            .onFailure { if (it is CancellationException) throw it else toaster.show(it.message ?: "Не получилось") }
    }
}
