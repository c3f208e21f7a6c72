package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.model.AppSettings
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** The settings, kept in `settings.json` in [dir]; a missing or unreadable file gives the defaults. */
class SettingsRepository(dir: File = AppData.dir) {
    private val file = File(dir, "settings.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val _settings = MutableStateFlow(
        runCatching { json.decodeFromString<AppSettings>(file.readText()) }.getOrNull() ?: AppSettings(),
    )
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /** Applies [transform] to the current settings; the file is written only when they changed. */
    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) {
        val old = _settings.value
        val new = transform(old)
        if (new == old) return
        _settings.value = new
        file.writeText(json.encodeToString(new))
    }
}
