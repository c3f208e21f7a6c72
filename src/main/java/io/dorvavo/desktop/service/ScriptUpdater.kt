package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.AppVersions
import io.dorvavo.desktop.model.InstalledScript
import io.dorvavo.desktop.model.ScriptUpdateReport
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Checks installed scripts for updates, applies and rolls them back. [reports] holds the last report
 * per script id; [busy] the ids being worked on.
 *
 * A script's author publishes an update index at the script's `update` address:
 * `{"id", "key"?, "channels": {"stable"|"nightly": {"version", "url", "sha256", "minApp"?, "wireBreak"?, "notes"?}}}`;
 * the channel is the app's update channel, the package's detached signature lies at `url` + ".sig".
 */
class ScriptUpdater(
    private val platform: PlatformServices,
    private val scripts: ScriptRepository,
    private val settings: SettingsRepository,
) {
    private val _reports = MutableStateFlow<Map<String, ScriptUpdateReport>>(emptyMap())
    val reports: StateFlow<Map<String, ScriptUpdateReport>> = _reports
    private val _busy = MutableStateFlow<Set<String>>(emptySet())
    val busy: StateFlow<Set<String>> = _busy

    private val json = Json { ignoreUnknownKeys = true }

    /** Checks every script; gives how many have an update. */
    suspend fun checkAll(): Int = scripts.scripts.value.count { script -> working(script.id) { check(script.id).first }.available }

    /** Installs the update found for [id]; a wire-format change needs [allowWireBreak]. */
    suspend fun apply(id: String, allowWireBreak: Boolean): ScriptUpdateReport = working(id) {
        // The index is fetched again instead of reusing the stored report, so the entry that gets
        // installed is the current one.
        val (report, entry) = check(id)
        val script = scripts.byId(id)
        if (!report.available || entry == null || script == null) return@working report
        if (report.wireBreak && !allowWireBreak) return@working report.copy(blocked = true, code = "wire_break")
        val download = try {
            platform.downloadTransport(entry.text("url"))
        } catch (e: IOException) {
            return@working report.copy(failed = true, code = "fetch_failed")
        }
        // The hash is checked before the core inspects the package, so the downloaded bytes must
        // match what the index names.
        val sha = MessageDigest.getInstance("SHA-256").digest(download.bytes).joinToString("") { "%02x".format(it) }
        if (!sha.equals(entry.text("sha256"), ignoreCase = true)) return@working report.copy(blocked = true, code = "bad_hash")
        val verdict = runCatching {
            json.parseToJsonElement(platform.inspectTransport(download.bytes, download.signature, script.pubkeyHex)).jsonObject
        }.getOrNull()
        // Order matters: the package must be valid and carry a valid signature before its id and
        // version are trusted.
        val code = when {
            verdict == null || (verdict["ok"] as? JsonPrimitive)?.booleanOrNull != true -> "bad_package"
            verdict.text("signature") != "valid" -> "bad_signature"
            verdict.text("id") != id -> "id_mismatch"
            // The package must be the exact version the index announced and newer than the
            // installed one. This refuses a downgrade hidden under a newer index entry.
            verdict.text("version") != report.latest -> "version_mismatch"
            !AppVersions.isNewer(verdict.text("version"), script.version) -> "not_newer"
            else -> ""
        }
        if (code.isNotEmpty()) return@working report.copy(blocked = true, code = code)
        try {
            // The script's existing key, source and origin are kept, so an update cannot change
            // who signs the script.
            scripts.install(download.bytes, download.signature, script.pubkeyHex, script.source, script.origin)
        } catch (e: UnsupportedOperationException) {
            return@working report.copy(failed = true, code = "unsupported")
        } catch (e: IOException) {
            return@working report.copy(failed = true, code = "install_failed")
        }
        report.copy(available = false, installed = true, current = report.latest)
    }

    /** Puts the kept previous version of [id] back. */
    suspend fun rollback(id: String): ScriptUpdateReport = working(id) {
        val script = scripts.byId(id) ?: return@working ScriptUpdateReport(failed = true, code = "gone")
        if (!scripts.hasPrevious(id)) return@working ScriptUpdateReport(current = script.version, failed = true, code = "no_previous")
        // Both an IOException and a null result from rollback end in "install_failed".
        val back = try {
            scripts.rollback(id)
        } catch (e: IOException) {
            null
        } ?: return@working ScriptUpdateReport(current = script.version, failed = true, code = "install_failed")
        ScriptUpdateReport(current = back.version, latest = back.version, installed = true, official = back.official)
    }

    /** Checks all, then applies DorvaVo-signed updates without a wire-format change when `autoUpdateScripts`. */
    suspend fun autoCheck() {
        checkAll()
        if (!settings.settings.value.autoUpdateScripts) return
        // Only updates signed by DorvaVo and free of wire-format changes are installed without
        // asking. Updates from other authors wait for the user.
        reports.value.filter { (_, r) -> r.available && r.official && !r.wireBreak }.keys.forEach { apply(it, allowWireBreak = false) }
    }

    /** Runs [work] for [id] marked busy and keeps its report. */
    private suspend fun working(id: String, work: suspend () -> ScriptUpdateReport): ScriptUpdateReport {
        // The id stays in [busy] until the work ends, and the finally block clears it even when
        // the work throws.
        _busy.update { it + id }
        try {
            // A report is stored only when the work returns. An exception leaves the previous
            // report in place.
            return work().also { report -> _reports.update { it + (id to report) } }
        } finally {
            _busy.update { it - id }
        }
    }

    /** What the author's index offers [id] on the app's channel, with the channel's entry when it is an update. */
    private suspend fun check(id: String): Pair<ScriptUpdateReport, JsonObject?> {
        val script = scripts.byId(id) ?: return ScriptUpdateReport(failed = true, code = "gone") to null
        val base = ScriptUpdateReport(current = script.version, official = script.official)
        fun blocked(code: String) = base.copy(blocked = true, code = code) to null
        if (script.updateUrl.isBlank()) return blocked("no_source")
        val text = try {
            platform.httpText(script.updateUrl)
        } catch (e: IOException) {
            return base.copy(failed = true, code = "fetch_failed") to null
        }
        val index = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return base.copy(failed = true, code = "bad_index") to null
        if (index.text("id") != id) return blocked("id_mismatch")
        // An index with no key skips this check. A key that differs from the installed script's
        // key blocks the update.
        if (index.text("key").let { it.isNotEmpty() && !it.equals(script.pubkeyHex, ignoreCase = true) }) return blocked("key_changed")
        val channel = settings.settings.value.updateChannel.name.lowercase()
        val entry = (index["channels"] as? JsonObject)?.get(channel) as? JsonObject ?: return blocked("no_channel")
        val version = entry.text("version")
        if (AppVersions.parse(version) == null || entry.text("sha256").isEmpty()) return base.copy(failed = true, code = "bad_index") to null
        // A version that is not newer is a plain "up to date" report with no code. It returns
        // before the URL check, so an http URL matters only when there is an update.
        if (!AppVersions.isNewer(version, script.version)) return base.copy(latest = version) to null
        // Only HTTPS download addresses are accepted for an update.
        if (!entry.text("url").startsWith("https://")) return blocked("insecure_url")
        if (AppVersions.isNewer(entry.text("minApp"), platform.appVersion)) return blocked("needs_newer_app")
        val report = base.copy(
            latest = version,
            available = true,
            notes = entry.text("notes"),
            wireBreak = (entry["wireBreak"] as? JsonPrimitive)?.booleanOrNull == true,
        )
        return report to entry
    }

    /**
     * A missing key, a JSON null or a non-primitive value all read as "".
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
}
