package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Keeps the one script settings page that is open, shown through [host]. */
class ScriptSettingsService(private val host: SettingsPageHost) {
    /** An open settings page: the script's [title], the [page] once loaded, a loading step, an error. */
    data class Snapshot(val title: String, val page: BrowserPage?, val progress: String, val error: String)

    private val _state = MutableStateFlow<Snapshot?>(null)
    val state: StateFlow<Snapshot?> = _state

    /** Closes the open page, if any. */
    fun close() {
        _state.value?.page?.let(host::close)
        _state.value = null
    }
}
