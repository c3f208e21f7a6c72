package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.CupsRoom
import io.dorvavo.desktop.model.DeployProgress
import io.dorvavo.desktop.model.Deployed
import io.dorvavo.desktop.model.FtpTarget
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.PhpHostingException
import io.dorvavo.desktop.model.PhpMessages
import io.dorvavo.desktop.model.PhpNodeState
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPConnectionClosedException
import org.apache.commons.net.ftp.FTPSClient

/**
 * Nodes on PHP web hosts: uploads and removes them over FTP and calls them over HTTP(S) at their
 * site with their token, [carrier] (a TransportType.cliName) and [room]. Failures are
 * [PhpHostingException]s. The node program (the files under `phpnode/` in the resources) is uploaded
 * with its key file over FTP, and answers POSTs to `node.php` with JSON: `phpbox`, `running`, `error`, and
 * `code` ("token" for a refused token) when a call fails.
 */
class PhpHostingService {
    /**
     * Lines are kept newest last and cut to the last MAX_LOGS (500) entries by note().
     */
    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    /** What the hosting calls did, for the journal. */
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()
    private var nextLogId = 0L

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /** Adds a line to [logs]. */
    fun note(text: String, level: LogLevel) {
        // Ids only grow, even across clearLogs(), so a line's id stays unique for the whole
        // service.
        _logs.update { (it + LogLine(nextLogId++, System.currentTimeMillis(), level, text)).takeLast(MAX_LOGS) }
    }

    /** Logs in over FTP and checks the site folder; a wrong folder throws with candidate folders. */
    suspend fun probe(target: FtpTarget): Unit = ftp(target) { client ->
        val folder = target.folder.trim('/')
        // An empty folder means the FTP login directory itself is taken as the site folder.
        if (folder.isNotEmpty() && !client.changeWorkingDirectory(folder)) {
            throw failure("ftp_folder", "На хостинге нет папки «$folder»: выберите папку сайта", directories(client))
        }
        // A folder that holds a usual site folder is the account's home above the site.
        val inside = directories(client).filter { it.lowercase() in WEB_ROOTS }
        if (inside.isNotEmpty()) {
            val shown = folder.ifEmpty { "/" }
            throw failure("ftp_folder", "Папка «$shown» — не сайт: выберите папку сайта", inside.map { if (folder.isEmpty()) it else "$folder/$it" })
        }
        note("Вход на FTP ${target.host} прошёл, папка сайта «${folder.ifEmpty { "/" }}»", LogLevel.Info)
    }

    /** Uploads the node with [token], or a new one when it is empty. */
    suspend fun deploy(target: FtpTarget, token: String, onProgress: (DeployProgress) -> Unit): Deployed = ftp(target) { client ->
        val key = token.ifEmpty {
            // 24 random bytes give a 32-character URL-safe Base64 token with no padding.
            ByteArray(24).also(SecureRandom()::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        }
        enter(client, target.folder)
        val files = listOf(
            KEY_FILE to "<?php exit; ?>\ntoken: $key\n".toByteArray(),
            "node.php" to nodeFile("node.php"),
            ".htaccess" to nodeFile(".htaccess"),
        )
        val security = mutableListOf<String>()
        if (target.security == "none") security += "plain_ftp"
        if (target.site.startsWith("http://")) security += "http_site"
        files.forEachIndexed { i, (name, bytes) ->
            onProgress(DeployProgress("upload", i + 1, files.size))
            if (!upload(client, name, bytes, onProgress)) {
                // Only a refusal reaches here. A dropped transfer is retried inside upload, and
                // then it throws.
                if (name !in OPTIONAL) throw failure("ftp_upload", "Хостинг не принял файл $name: ${client.replyString.trim()}")
                security += "no_htaccess"
                onProgress(DeployProgress("skipped", note = name))
            }
        }
        note("Нода загружена на ${target.host}", LogLevel.Success)
        Deployed(key, security)
    }

    /** Deletes the uploaded node from the host. */
    suspend fun remove(target: FtpTarget): Unit = ftp(target) { client ->
        enter(client, target.folder)
        (FILES + STATE_FILE).forEach { client.deleteFile(it) }
        note("Файлы ноды удалены с ${target.host}", LogLevel.Info)
    }

    /** A fresh cups.online room: a new unguessable address there, which the node and its clients share. */
    suspend fun newRoom(): CupsRoom =
        CupsRoom("https://cups.online/" + ByteArray(12).also(SecureRandom()::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString))

    /** Checks that the node answers at [site] and takes [token]. */
    suspend fun check(site: String, token: String, carrier: String) {
        call(site, "check", token, carrier, "")
    }

    suspend fun start(site: String, token: String, carrier: String, room: String, rehydrate: Boolean): PhpNodeState =
        call(site, "start", token, carrier, room, if (rehydrate) "&rehydrate=1" else "")

    suspend fun stop(site: String, token: String, carrier: String, room: String) {
        call(site, "stop", token, carrier, room)
    }

    suspend fun node(site: String, token: String, carrier: String, room: String): PhpNodeState =
        call(site, "state", token, carrier, room)

    /** The address of the node's own panel page. */
    suspend fun page(site: String, token: String, carrier: String, room: String): String =
        "$site/node.php?token=${enc(token)}&carrier=${enc(carrier)}&room=${enc(room)}"

    /**
     * Posts [action] to the node program at [site]. No HTTP answer is "site_unreachable", an answer
     * that is not the node's "site_not_phpbox", a refused token "site_token".
     */
    private suspend fun call(site: String, action: String, token: String, carrier: String, room: String, extra: String = ""): PhpNodeState =
        withContext(Dispatchers.IO) {
            val (status, text) = try {
                val http = URL(Outside.url("$site/node.php")).openConnection() as HttpURLConnection
                http.connectTimeout = 15_000
                http.readTimeout = 30_000
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                http.outputStream.use {
                    // Every value is form-encoded. [extra] is appended as it stands, so it must
                    // already be a complete "&name=value" pair.
                    it.write("do=$action&token=${enc(token)}&carrier=${enc(carrier)}&room=${enc(room)}$extra".toByteArray())
                }
                val status = http.responseCode
                // Error answers are read from errorStream so the node's JSON error codes still
                // come through. A null stream gives empty text, which then fails the phpbox check.
                status to ((if (status < 400) http.inputStream else http.errorStream)?.use { String(it.readBytes()) }.orEmpty())
            } catch (e: IOException) {
                // Only transport failures land here. Any HTTP status with a body goes on to the
                // JSON checks.
                throw failure("site_unreachable", site, log = "Сайт $site не отвечает: ${e.message}")
            }
            val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            // The "phpbox" key tells the node apart from a hosting error page or another script at
            // the same address.
            if (json?.get("phpbox") == null) throw failure("site_not_phpbox", log = "На $site отвечает не нода (HTTP $status)")
            val code = json["code"]?.jsonPrimitive?.content.orEmpty()
            val error = json["error"]?.jsonPrimitive?.content.orEmpty()
            when {
                // "token" is checked before the general case so a refused key always gets its own
                // "site_token" code.
                code == "token" -> throw failure("site_token", log = "Нода на $site не приняла ключ")
                code.isNotEmpty() -> throw failure(code, error.ifEmpty { "Нода ответила ошибкой: $code" })
            }
            val state = PhpNodeState(json["running"]?.jsonPrimitive?.boolean == true, error)
            note("Нода на $site, $action: ${PhpMessages.nodeStatus(state)}", LogLevel.Info)
            state
        }

    /** Opens an FTP session as [target] says (explicit TLS unless its security is "none"), runs [block] and closes it. */
    private suspend fun <T> ftp(target: FtpTarget, block: (FTPClient) -> T): T = withContext(Dispatchers.IO) {
        val plain = target.security == "none"
        // false selects explicit FTPS: the client connects in plain text and then switches to TLS,
        // rather than starting with TLS.
        val client = if (plain) FTPClient() else FTPSClient(false)
        client.connectTimeout = 15_000
        client.defaultTimeout = 30_000
        try {
            try {
                client.connect(target.host, target.port)
            } catch (e: SSLException) {
                throw failure("ftp_tls", "FTP-сервер не умеет шифрование: разрешите FTP без шифрования", log = "${target.host}: ${e.message}")
            } catch (e: IOException) {
                throw failure("ftp_unreachable", "FTP-сервер ${target.host}:${target.port} не отвечает", log = "${target.host}: ${e.message}")
            }
            if (!client.login(target.user, target.password)) throw failure("ftp_login", "Хостинг не принял логин или пароль FTP")
            if (client is FTPSClient) {
                // PBSZ 0 and PROT P encrypt the data connections as well. Without them, files
                // would travel in clear even though the login was encrypted.
                client.execPBSZ(0)
                client.execPROT("P")
            }
            // In passive mode the client opens the data connections, which works behind NAT and
            // client firewalls.
            client.enterLocalPassiveMode()
            // Binary mode stores the bytes unchanged, with no line-ending conversion of the PHP
            // files.
            client.setFileType(FTP.BINARY_FILE_TYPE)
            block(client)
        } catch (e: IOException) {
            throw failure("ftp_failed", "Связь с FTP-сервером оборвалась: ${e.message}")
        } finally {
            // Each step is wrapped on its own, so a failed logout still disconnects and never
            // replaces the exception already in flight.
            runCatching { if (client.isConnected) client.logout() }
            runCatching { client.disconnect() }
        }
    }

    private fun enter(client: FTPClient, folder: String) {
        val dir = folder.trim('/')
        if (dir.isNotEmpty() && !client.changeWorkingDirectory(dir)) throw failure("ftp_folder", "На хостинге нет папки «$dir»")
    }

    private fun directories(client: FTPClient): List<String> =
        client.listDirectories().map { it.name }.filter { it != "." && it != ".." }.sorted()

    /** Stores one file, sending it again when the transfer drops; false when the host refuses it. */
    private fun upload(client: FTPClient, name: String, bytes: ByteArray, onProgress: (DeployProgress) -> Unit): Boolean {
        var tries = 0
        while (true) {
            try {
                // A new stream on each try, so a retry sends the file from its first byte.
                return client.storeFile(name, ByteArrayInputStream(bytes))
            } catch (e: FTPConnectionClosedException) {
                // FTPConnectionClosedException is an IOException. It is rethrown first because a
                // closed control connection cannot be retried on this client.
                throw e
            } catch (e: IOException) {
                // With UPLOAD_RETRIES = 2, a file is sent at most three times before the error
                // goes up.
                if (++tries > UPLOAD_RETRIES) throw e
                note("Передача $name оборвалась, отправляю заново: ${e.message}", LogLevel.Warning)
                onProgress(DeployProgress("retry"))
            }
        }
    }

    private fun nodeFile(name: String): ByteArray =
        PhpHostingService::class.java.getResourceAsStream("/phpnode/$name")!!.use { it.readBytes() }

    private fun failure(code: String, detail: String = "", candidates: List<String> = emptyList(), log: String = ""): PhpHostingException {
        val e = PhpHostingException(code, detail, candidates)
        // Every failure is logged once when it is built. [log] replaces the user-facing text in
        // the journal when it has more detail.
        note(log.ifEmpty { e.message.orEmpty() }, LogLevel.Error)
        return e
    }

    private fun enc(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    private companion object {
        const val MAX_LOGS = 500
        const val UPLOAD_RETRIES = 2
        const val KEY_FILE = "node-key.php"
        const val STATE_FILE = "node-state.php"

        /** The node's files on the host; the state file is the node's own. */
        val FILES = listOf(KEY_FILE, "node.php", ".htaccess")

        /** Files a host may refuse: the node runs without them. */
        val OPTIONAL = setOf(".htaccess")

        /** Usual names of a site folder on shared hosts. */
        val WEB_ROOTS = setOf("htdocs", "public_html", "www", "web", "public")
    }
}
