package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.ScriptUpdateReport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Checks installed scripts for updates, applies and rolls them back. [reports] holds the last report
 * per script id; [busy] the ids being worked on.
 */
class ScriptUpdater {
    val reports: StateFlow<Map<String, ScriptUpdateReport>> = MutableStateFlow(emptyMap())
    val busy: StateFlow<Set<String>> = MutableStateFlow(emptySet())

    /** Checks every script; gives how many have an update. */
    suspend fun checkAll(): Int = throw NotImplementedError("Scripts (JS transports): import, inspect, install, enable, update, roll back, settings pages")

    /** Installs the update found for [id]; a wire-format change needs [allowWireBreak]. */
    suspend fun apply(id: String, allowWireBreak: Boolean): ScriptUpdateReport = throw NotImplementedError("Scripts (JS transports): import, inspect, install, enable, update, roll back, settings pages")

    /** Puts the kept previous version of [id] back. */
    suspend fun rollback(id: String): ScriptUpdateReport = throw NotImplementedError("Scripts (JS transports): import, inspect, install, enable, update, roll back, settings pages")

    /** Checks all, then applies DorvaVo-signed updates without a wire-format change when `autoUpdateScripts`. */
    suspend fun autoCheck(): Unit = throw NotImplementedError("Scripts (JS transports): import, inspect, install, enable, update, roll back, settings pages")
}
