// Stands in for GitHub releases as the app's updater (AppUpdates) and the core download (DesktopPlatform)
// read them, one server for both hosts:
//   GET /repos/{owner}/{repo}/releases?per_page=N           (api.github.com) the releases, newest first, as JSON
//   GET /{owner}/{repo}/releases/download/{tag}/{name}       (github.com) an asset file
// The JSON names its assets under https://github.com/…, as GitHub does; the program reaches them here through
// -Ddorvavo.outside.api.github.com=http://127.0.0.1:PORT -Ddorvavo.outside.github.com=http://127.0.0.1:PORT.
//
// By hand (README, "The release-feed stand-in"):
//   ReleaseFeedStandInKt --port PORT --app VERSION --core TAG [--core-dir stubs/core] [--delay-ms N]
// publishes the app release vVERSION in dorvavo/DorvaVo with a stand-in installer package for each desktop
// system, and the core release TAG in both core repositories with dorvavo-core-<system>.zip holding the
// stand-in core's files; every release with its SHA256SUMS.txt. --delay-ms slows each 64 KiB of a download.
package io.dorvavo.stubs.releases

import com.sun.net.httpserver.HttpServer
import io.dorvavo.desktop.model.CoreRepos
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The systems the stand-in publishes packages for, as DesktopPlatform names them, with the app's package type. */
val SYSTEMS = mapOf("linux-x64" to "deb", "linux-arm64" to "deb", "windows-x64" to "msi", "macos-x64" to "dmg", "macos-arm64" to "dmg")

class ReleaseFeedStandIn(port: Int = 0, private val delayMs: Long = 0) : AutoCloseable {
    private class Release(val repo: String, val tag: String, val files: Map<String, ByteArray>, val prerelease: Boolean, val draft: Boolean)

    private val releases = CopyOnWriteArrayList<Release>()

    /** Paths of the asset files served so far. */
    val downloads = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { x ->
            val parts = x.requestURI.path.trim('/').split('/')
            val (status, body) = when {
                // Only one page is served: a page parameter is ignored and per_page has no cap.
                // GitHub pages the list and caps per_page at 100.
                parts.size == 4 && parts[0] == "repos" && parts[3] == "releases" -> 200 to feed("${parts[1]}/${parts[2]}",
                    x.requestURI.query.orEmpty().substringAfter("per_page=", "30").substringBefore('&').toIntOrNull() ?: 30)
                // Assets come back as 200 with their bytes, while GitHub answers a download with a
                // redirect to another host.
                parts.size == 6 && parts[2] == "releases" && parts[3] == "download" ->
                    releases.find { it.repo == "${parts[0]}/${parts[1]}" && it.tag == parts[4] }?.files?.get(parts[5])
                        ?.also { downloads += x.requestURI.path }?.let { 200 to it } ?: (404 to "Not Found".toByteArray())
                else -> 404 to "Not Found".toByteArray()
            }
            x.sendResponseHeaders(status, body.size.toLong())
            x.responseBody.use { out ->
                for (at in body.indices step 64 * 1024) {
                    out.write(body, at, minOf(64 * 1024, body.size - at))
                    out.flush()
                    if (delayMs > 0) Thread.sleep(delayMs)
                }
            }
        }
        server.start()
    }

    /**
     * Publishes [files] as release [tag] of [repo], with SHA256SUMS.txt made of [sums] (the files' own by
     * default; null: no SHA256SUMS.txt).
     */
    fun publish(repo: String, tag: String, files: Map<String, ByteArray>, sums: String? = sha256sums(files),
                prerelease: Boolean = false, draft: Boolean = false) {
        releases += Release(repo, tag, if (sums == null) files else files + ("SHA256SUMS.txt" to sums.toByteArray()), prerelease, draft)
    }

    private fun feed(repo: String, perPage: Int): ByteArray = buildJsonArray {
        // This stub lists drafts to every caller, while GitHub lists them only to users with push
        // access.
        releases.filter { it.repo == repo }.reversed().take(perPage).forEach { r ->
            addJsonObject {
                put("tag_name", r.tag)
                put("draft", r.draft)
                put("prerelease", r.prerelease)
                put("body", "Выпуск ${r.tag} (стенд)")
                put("html_url", "https://github.com/$repo/releases/tag/${r.tag}")
                putJsonArray("assets") {
                    r.files.forEach { (name, bytes) ->
                        addJsonObject {
                            put("name", name)
                            put("browser_download_url", "https://github.com/$repo/releases/download/${r.tag}/$name")
                            put("size", bytes.size)
                        }
                    }
                }
            }
        }
    }.toString().toByteArray()

    override fun close() = server.stop(0)

    companion object {
        fun sha256sums(files: Map<String, ByteArray>): String = files.entries.joinToString("") { (name, bytes) ->
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "  $name\n"
        }

        /** A zip of [dir]'s files, flat, as the core download unpacks it. */
        fun zipOf(dir: File): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.forEach {
                    zip.putNextEntry(ZipEntry(it.name))
                    zip.write(it.readBytes())
                    zip.closeEntry()
                }
            }
        }.toByteArray()

        /** A stand-in installer package of [size] bytes. */
        fun appPackage(version: String, system: String, size: Int): ByteArray =
            "DorvaVo $version for $system, stand-in package\n".toByteArray().let { line -> ByteArray(size) { line[it % line.size] } }
    }
}

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val stand = ReleaseFeedStandIn(opts["port"]?.toInt() ?: 0, opts["delay-ms"]?.toLong() ?: 0)
    opts["app"]?.let { v ->
        stand.publish("dorvavo/DorvaVo", "v$v", SYSTEMS.map { (system, ext) ->
            "DorvaVo-$v-$system.$ext" to ReleaseFeedStandIn.appPackage(v, system, 8 shl 20)
        }.toMap())
    }
    opts["core"]?.let { tag ->
        val zip = ReleaseFeedStandIn.zipOf(File(opts["core-dir"] ?: "stubs/core"))
        for (repo in listOf(CoreRepos.OFFICIAL, CoreRepos.FORK)) {
            stand.publish(repo, tag, SYSTEMS.keys.associate { "dorvavo-core-$it.zip" to zip })
        }
    }
    println("release feed on http://127.0.0.1:${stand.port}")
}
