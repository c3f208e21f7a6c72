/*
 * Keeps installed scripts only in memory and assigns a fresh list on each change, so collectors of
 * scripts see every update.
 */
package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.InstalledScript
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InMemoryScriptRepository : ScriptRepository {
    private val _scripts = MutableStateFlow<List<InstalledScript>>(emptyList())
    override val scripts: StateFlow<List<InstalledScript>> = _scripts

    override fun upsert(script: InstalledScript) {
        // Any entry with the same id is dropped and the script is appended, so upserting a into
        // [a, b] gives [b, a].
        _scripts.value = _scripts.value.filter { it.id != script.id } + script
    }

    override fun delete(id: String) {
        _scripts.value = _scripts.value.filter { it.id != id }
    }

    override fun setEnabled(id: String, enabled: Boolean) {
        _scripts.value = _scripts.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
    }
}
