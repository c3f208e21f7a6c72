package io.dorvavo.desktop.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Pure parsing/filtering of the GitHub release feed. Input shape is a JSON
 * array of releases, each with tag_name / draft / prerelease / assets. A body
 * that isn't a JSON array degrades to an empty result.
 */
object ReleaseFeed {

    private val json = Json { ignoreUnknownKeys = true }

    /** Parse the releases array into [AppRelease]s. Drafts are dropped, pre-releases too unless
     *  [prereleases], and so is anything without a parseable version tag. */
    fun releases(body: String, prereleases: Boolean = false): List<AppRelease> {
        // Any body that fails to parse or isn't a top-level array yields an empty list rather than
        // throwing.
        val array = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonArray
            ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            if (obj.flag("draft") || !prereleases && obj.flag("prerelease")) return@mapNotNull null
            val tag = obj["tag_name"].str().orEmpty()
            // The parsed version is discarded; this only rejects tags AppVersions cannot parse.
            AppVersions.parse(tag) ?: return@mapNotNull null
            val assets = (obj["assets"] as? JsonArray).orEmpty().mapNotNull { a ->
                val asset = a as? JsonObject ?: return@mapNotNull null
                val name = asset["name"].str().orEmpty()
                val downloadUrl = asset["browser_download_url"].str().orEmpty()
                // Assets with no name or a non-https download URL are dropped, so every kept asset
                // has an https link.
                if (name.isEmpty() || !downloadUrl.startsWith("https://")) return@mapNotNull null
                AppAsset(
                    name = name,
                    downloadUrl = downloadUrl,
                    size = asset["size"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
            }
            AppRelease(
                tag = tag,
                version = tag.removePrefix("v").removePrefix("V"),
                notes = obj["body"].str().orEmpty().trim(),
                pageUrl = obj["html_url"].str().orEmpty(),
                assets = assets,
            )
        }
    }

    /** Highest-versioned release that is strictly newer than [current]; null when
     *  already up to date (or nothing parseable). */
    fun newer(releases: List<AppRelease>, current: String): AppRelease? =
        releases.filter { AppVersions.isNewer(it.version, current) }
            .maxWithOrNull { a, b ->
                when {
                    // Orders by AppVersions.isNewer alone, so two versions that aren't newer than
                    // each other compare equal.
                    AppVersions.isNewer(a.version, b.version) -> 1
                    AppVersions.isNewer(b.version, a.version) -> -1
                    else -> 0
                }
            }

    /**
     * Parse a standard `sha256sum` manifest — `<64-hex>  <filename>` lines (a `*`
     * before the filename marks binary mode, covered) — into filename → hex. Lines
     * that aren't a 64-hex digest followed by a filename are ignored.
     */
    fun checksums(text: String): Map<String, String> {
        val hex = "0123456789abcdef"
        val out = mutableMapOf<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // The digest is lowercased before the hex check, so uppercase digests are accepted and
            // stored lowercase.
            val sha = line.substringBefore(' ').lowercase()
            // With no space, the name is empty and the line is skipped; "abc…  *app.zip" yields
            // "app.zip".
            val name = line.substringAfter(' ', "").trim().removePrefix("*").trim()
            if (name.isEmpty() || sha.length != 64 || sha.any { it !in hex }) continue
            // A repeated filename keeps the digest from its last line.
            out[name] = sha
        }
        return out
    }

    private fun JsonElement?.str(): String? = this?.jsonPrimitive?.contentOrNull

    /**
     * A missing key, a non-boolean value or null all count as false.
     */
    private fun JsonObject.flag(key: String): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull == true
}
