package io.dorvavo.desktop.service

import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptSource
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Installed scripts in `scripts/` of [dir]: `index.json` lists them, `<id>/script` and `<id>/script.sig`
 * hold each one's package and signature, `<id>/previous/` the version it replaced. Every package is
 * read through the core's [inspect] (bytes, signature, author key → its verdict JSON) before it is kept.
 */
class FileScriptRepository(
    dir: File = AppData.dir,
    private val inspect: (ByteArray, ByteArray, String) -> String,
) : ScriptRepository {
    /**
     * The index and each script's folder live side by side under this folder; the folder name is a
     * script's id.
     */
    private val root = File(dir, "scripts")
    private val index = File(root, "index.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A missing or unreadable index starts the list empty instead of failing construction; the
     * next save rewrites the file.
     */
    private val flow = MutableStateFlow(
        runCatching { json.decodeFromString<List<InstalledScript>>(index.readText()) }.getOrDefault(emptyList()),
    )
    override val scripts: StateFlow<List<InstalledScript>> = flow.asStateFlow()

    override fun dirPath(): String = root.path

    @Synchronized
    override fun upsert(script: InstalledScript) {
        // Dropping the old entry first keeps ids unique; the new or changed entry moves to the end
        // of the list.
        save(flow.value.filter { it.id != script.id } + script)
    }

    @Synchronized
    override fun delete(id: String) {
        File(root, id).deleteRecursively()
        save(flow.value.filter { it.id != id })
    }

    @Synchronized
    override fun setEnabled(id: String, enabled: Boolean) {
        save(flow.value.map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    /** Installs a package whose signature the core finds valid for [authorKey]; the version it replaces is kept. */
    @Synchronized
    override fun install(
        bytes: ByteArray, signature: ByteArray, authorKey: String,
        source: ScriptSource, url: String, now: Long,
    ): InstalledScript {
        val verdict = verdict(bytes, signature, authorKey)
        val id = verdict.text("id")
        // The id becomes a folder name under root, so separators are refused, and so is a leading
        // dot, which also rules out `.` and `..`.
        if (id.isEmpty() || id.any { !it.isLetterOrDigit() && it != '-' && it != '_' && it != '.' } || id.startsWith(".")) {
            throw IOException("У транспорта нет допустимого id")
        }
        val folder = File(root, id)
        val previous = File(folder, "previous")
        // The current package is copied aside before the new bytes overwrite it, so rollback has
        // something to restore; only one earlier version is kept.
        if (File(folder, "script").isFile) {
            previous.deleteRecursively()
            previous.mkdirs()
            File(folder, "script").copyTo(File(previous, "script"))
            File(folder, "script.sig").copyTo(File(previous, "script.sig"))
        }
        folder.mkdirs()
        File(folder, "script").writeBytes(bytes)
        File(folder, "script.sig").writeBytes(signature)
        // A reinstall keeps the user's enabled switch; an id seen for the first time starts
        // enabled.
        val script = InstalledScript(
            id = id,
            name = verdict.text("name").ifEmpty { id },
            version = verdict.text("version"),
            enabled = flow.value.find { it.id == id }?.enabled ?: true,
            official = (verdict["official"] as? JsonPrimitive)?.booleanOrNull == true,
            source = source,
            fingerprint = verdict.text("fingerprint"),
            hasSettings = (verdict["params"] as? JsonArray)?.isNotEmpty() == true,
            pubkeyHex = authorKey,
            origin = url,
            updateUrl = verdict.text("update"),
            installedAt = now,
        )
        // Re-enters the lock already held here; JVM monitors are reentrant on the same thread.
        upsert(script)
        return script
    }

    /** Reads the stored package again through the core; null when [id] is unknown or its files are gone. */
    @Synchronized
    override fun refresh(id: String): InstalledScript? {
        val script = byId(id) ?: return null
        val (bytes, signature) = packageBytes(id) ?: return null
        // A package that no longer passes the core's check gives null and leaves the stored entry
        // as it was.
        val verdict = runCatching { verdict(bytes, signature, script.pubkeyHex) }.getOrNull() ?: return null
        return script.copy(
            name = verdict.text("name").ifEmpty { id },
            version = verdict.text("version"),
            hasSettings = (verdict["params"] as? JsonArray)?.isNotEmpty() == true,
            updateUrl = verdict.text("update"),
        ).also(::upsert)
    }

    override fun packageBytes(id: String): Pair<ByteArray, ByteArray>? {
        val folder = File(root, id)
        return runCatching { File(folder, "script").readBytes() to File(folder, "script.sig").readBytes() }.getOrNull()
    }

    override fun hasPrevious(id: String): Boolean = File(root, "$id/previous/script").isFile

    @Synchronized
    override fun rollback(id: String): InstalledScript? {
        if (byId(id) == null || !hasPrevious(id)) return null
        val folder = File(root, id)
        val previous = File(folder, "previous")
        for (name in listOf("script", "script.sig")) {
            // renameTo does not replace an existing file on every platform, so the current file is
            // deleted first.
            if (!File(previous, name).renameTo(File(folder, name).also { it.delete() })) throw IOException("Не удалось вернуть $name")
        }
        previous.deleteRecursively()
        // Reads the restored package again so name, version and settings describe it; null when it
        // no longer passes the core.
        return refresh(id)
    }

    /** The core's verdict; throws with its message when the package is unreadable or not signed by [authorKey]. */
    private fun verdict(bytes: ByteArray, signature: ByteArray, authorKey: String): JsonObject {
        val verdict = runCatching { json.parseToJsonElement(inspect(bytes, signature, authorKey)).jsonObject }.getOrNull()
            ?: throw IOException("Не удалось прочитать транспорт")
        // A missing or non-boolean `ok` counts as a failure.
        if ((verdict["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            throw IOException(verdict.text("error").ifEmpty { "Не удалось прочитать транспорт" })
        }
        if (verdict.text("signature") != "valid") throw IOException("Подпись не совпадает с ключом автора")
        return verdict
    }

    /**
     * Absent, null or non-primitive values read as "".
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun save(list: List<InstalledScript>) {
        root.mkdirs()
        // The file is written before the flow changes, so if the write throws, observers never see
        // a list that is not on disk.
        index.writeText(json.encodeToString(list))
        flow.value = list
    }
}
