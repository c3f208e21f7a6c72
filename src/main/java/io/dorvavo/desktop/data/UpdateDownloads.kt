/*
 * Downloads update data over HTTPS from GitHub hosts, either as size-capped UTF-8 text or as a
 * file checked against an expected SHA-256. Both paths go through open, which passes every address
 * through Outside.url, checks it with the allowed predicate and follows redirects by hand, so each
 * new location is checked again. file streams into a ".part" sibling while hashing and renames it
 * onto the target only after the digest matches. sha256Of lets an existing matching file be reused
 * without any network call.
 */
package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.Outside
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Secure downloader for auto-update artifacts. Only HTTPS URLs on GitHub hosts
 * are accepted, or the stand-in that [Outside] puts in place of one; every address
 * goes through [Outside.url]; redirects are followed manually and re-validated.
 */
internal object UpdateDownloads {

    /**
     * readNBytes stops at this many bytes, so text returns at most the first 4 MiB of a body.
     */
    private const val MAX_TEXT = 4 * 1024 * 1024
    private val hosts = listOf("github.com", "githubusercontent.com")

    /**
     * A replaceable predicate; open consults it before every connection, including each redirect
     * hop.
     */
    internal var allowed: (URL) -> Boolean = ::isAllowed

    private fun isAllowed(url: URL): Boolean =
        isGitHub(url) || System.getProperties().stringPropertyNames().any { key ->
            val host = key.removePrefix("dorvavo.outside.")
            // A property such as dorvavo.outside.api.github.com yields host api.github.com; keys
            // without the prefix come back unchanged and fail host != key. The host itself must
            // pass isGitHub, and the URL text must start with Outside.url of that host's root.
            host != key && isGitHub(URL("https://$host/")) && url.toString().startsWith(Outside.url("https://$host/"))
        }

    private fun isGitHub(url: URL): Boolean =
        url.protocol == "https" && hosts.any { url.host == it || url.host.endsWith(".$it") }

    internal fun open(url: String, readTimeoutMs: Int): HttpURLConnection {
        var u = URL(Outside.url(url))
        // Six responses are read at most, so five redirects can be followed; a sixth redirect
        // falls through to the throw below.
        repeat(6) {
            if (!allowed(u)) throw IOException("Адрес ${u.host} не принадлежит GitHub")
            val c = u.openConnection() as HttpURLConnection
            // Automatic redirects would skip the allowed check, so each Location is handled in the
            // next loop pass instead.
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            c.readTimeout = readTimeoutMs
            c.setRequestProperty("User-Agent", "DorvaVo-Updater")
            c.setRequestProperty("Accept", "application/octet-stream, application/vnd.github+json, text/plain, */*")
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: throw IOException("Перенаправление без адреса")
                // URL(u, loc) resolves a relative Location against the current address before it
                // is mapped and checked again.
                u = URL(Outside.url(URL(u, loc).toString()))
                c.disconnect()
            } else {
                if (code != 200) {
                    c.disconnect()
                    throw IOException(
                        when (code) {
                            // GitHub signals rate limiting with 403 or 429.
                            403, 429 -> "GitHub просит подождать (код $code)"
                            else -> "Ответ $code"
                        }
                    )
                }
                // The caller now owns the open connection and must disconnect it.
                return c
            }
        }
        throw IOException("Слишком много перенаправлений")
    }

    suspend fun text(url: String): String = withContext(Dispatchers.IO) {
        val c = open(url, 20_000)
        try {
            c.inputStream.use { String(it.readNBytes(MAX_TEXT), Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Downloads [url] into [dir]/[name] and accepts the file only if its SHA-256
     * equals [sha256]. Reports (done, total) progress.
     */
    suspend fun file(
        url: String,
        dir: File,
        name: String,
        sha256: String,
        onProgress: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The name must be a single path component, so target and part stay inside dir.
        require(name.isNotEmpty() && !name.contains('/') && !name.contains('\\') && name != "." && name != "..") {
            "Недопустимое имя файла"
        }
        dir.mkdirs()
        val target = File(dir, name)
        val part = File(dir, "$name.part")
        part.delete()
        // A file already present with the expected hash is returned at once and reported as
        // complete.
        if (target.isFile && sha256Of(target).equals(sha256, ignoreCase = true)) {
            onProgress(target.length(), target.length())
            return@withContext target
        }
        val c = open(url, 60_000)
        try {
            // An unknown length of -1 becomes 0.
            val total = c.contentLengthLong.coerceAtLeast(0L)
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var lastReport = 0L
            c.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                        done += n
                        // Progress fires every 256 KiB and on reaching a known total.
                        if (done - lastReport >= 256 * 1024 || done == total) {
                            onProgress(done, total)
                            lastReport = done
                        }
                    }
                }
            }
            // Lowercase two-digit hex, compared case-insensitively with the expected value.
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (!got.equals(sha256, ignoreCase = true)) {
                part.delete()
                throw IOException("Контрольная сумма не совпала: файл повреждён или подменён")
            }
            target.delete()
            if (!part.renameTo(target)) throw IOException("Не удалось сохранить файл")
            // When the length was unknown, done stands in as the total so the final report reads
            // as complete.
            onProgress(done, if (total > 0) total else done)
            target
        } catch (t: Throwable) {
            // Any failure, including coroutine cancellation from ensureActive, removes the partial
            // file before rethrowing.
            part.delete()
            throw t
        } finally {
            c.disconnect()
        }
    }

    internal fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var n = input.read(buf)
            while (n >= 0) {
                digest.update(buf, 0, n)
                n = input.read(buf)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
