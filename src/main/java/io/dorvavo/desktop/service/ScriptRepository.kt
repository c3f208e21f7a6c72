package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptSource
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

interface ScriptRepository {
    val scripts: StateFlow<List<InstalledScript>>

    fun upsert(script: InstalledScript)

    fun delete(id: String)

    fun setEnabled(id: String, enabled: Boolean)

    /**
     * Reads the current snapshot only; returns null when no script has that id.
     */
    fun byId(id: String): InstalledScript? = scripts.value.find { it.id == id }

    // Значения по умолчанию для реализаций без хранилища файлов скриптов.
    fun dirPath(): String = ""

    /**
     * Fails by default, so only repositories backed by script files support installing.
     */
    @Throws(IOException::class)
    fun install(
        bytes: ByteArray, signature: ByteArray, authorKey: String,
        source: ScriptSource, url: String, now: Long = System.currentTimeMillis(),
    ): InstalledScript = throw UnsupportedOperationException("script transports not supported here")

    /**
     * Null here means nothing could be refreshed, the same as an unknown id.
     */
    fun refresh(id: String): InstalledScript? = null

    fun repin(id: String, pubkeyHex: String, fingerprint: String) {}

    /**
     * The pair holds two byte arrays for a stored package, or null when nothing is stored.
     */
    fun packageBytes(id: String): Pair<ByteArray, ByteArray>? = null

    fun hasPrevious(id: String): Boolean = false

    /** Puts the kept previous version back in place of the current one; null when there is none. */
    @Throws(IOException::class)
    fun rollback(id: String): InstalledScript? = null
}
