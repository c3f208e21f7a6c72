package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptSettingsPage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the one script settings page that is open, shown through [host]. The core builds the page from
 * the script and the profile's values ([platform]); the values the page saves are kept per profile in
 * `<id>/settings/<profile>.json` of the scripts folder and apply on the next connection.
 */
class ScriptSettingsService(
    private val host: SettingsPageHost,
    private val scripts: ScriptRepository,
    private val platform: PlatformServices,
) {
    /** An open settings page: the script's [title], the [page] once loaded, a loading step, an error. */
    data class Snapshot(val title: String, val page: BrowserPage?, val progress: String, val error: String)

    private val _state = MutableStateFlow<Snapshot?>(null)
    val state: StateFlow<Snapshot?> = _state

    /** Opens the settings page of [script] for the profile [profileId], replacing any open one. */
    suspend fun open(script: InstalledScript, profileId: String) {
        // The previous page is closed first because only one settings page is open at a time.
        close()
        // A snapshot with no page and no error is the loading state.
        _state.value = Snapshot(script.name, null, "", "")
        val file = values(script.id, profileId)
        val page = withContext(Dispatchers.IO) {
            // With no saved values yet, the core gets an empty object and builds the page with its
            // defaults.
            val values = runCatching { file.readText() }.getOrDefault("{}")
            ScriptSettingsPage.parse(
                runCatching { platform.scriptSettingsPage(File(scripts.dirPath(), "${script.id}/script").path, values) }
                    .getOrElse { it.message.orEmpty() },
            )
        }
        if (!page.ok) {
            _state.update { it?.copy(error = page.error.ifEmpty { "Ядро не дало страницу настроек" }) }
            return
        }
        try {
            val shown = host.open(
                page.html,
                onStep = { step -> _state.update { it?.copy(progress = step) } },
                onSubmit = { text ->
                    val saved = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
                    if (saved == null) {
                        _state.update { it?.copy(error = "Страница прислала не JSON") }
                    } else {
                        // The settings folder may not exist before the first save.
                        file.parentFile.mkdirs()
                        file.writeText(saved.toString())
                        _state.update { it?.copy(progress = "Сохранено", error = "") }
                    }
                },
            )
            _state.update { it?.copy(page = shown) }
        } catch (e: Exception) {
            _state.update { it?.copy(error = e.message.orEmpty()) }
        }
    }

    /** Where the values of [scriptId] for [profileId] are kept. */
    private fun values(scriptId: String, profileId: String): File = File(scripts.dirPath(), "$scriptId/settings/$profileId.json")

    /** Closes the open page, if any. */
    fun close() {
        // The host is asked to close only a page that was actually shown.
        _state.value?.page?.let(host::close)
        _state.value = null
    }
}
