package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.model.Profile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** The profiles, kept in `profiles.json` in [dir] in the order they were added. */
class ProfileRepository(dir: File = AppData.dir) {
    private val file = File(dir, "profiles.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val _profiles = MutableStateFlow(
        runCatching { json.decodeFromString<List<Profile>>(file.readText()) }.getOrNull() ?: emptyList(),
    )
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    fun newId(): String = UUID.randomUUID().toString()

    /** Replaces the profile with the same id in place, or adds [profile] at the end. */
    @Synchronized
    fun upsert(profile: Profile) {
        val list = _profiles.value
        // Replacing in place keeps each profile at its original position in the list.
        save(if (list.any { it.id == profile.id }) list.map { if (it.id == profile.id) profile else it } else list + profile)
    }

    /**
     * Both writers are synchronized so that two concurrent read-modify-write updates of the list
     * cannot drop each other's change.
     */
    @Synchronized
    fun delete(id: String) = save(_profiles.value.filter { it.id != id })

    private fun save(list: List<Profile>) {
        _profiles.value = list
        // The flow is updated before the file is written, so a failed write still leaves the new
        // list in memory.
        file.writeText(json.encodeToString(list))
    }
}
