package io.dorvavo.desktop.service

import io.dorvavo.desktop.model.Carrier
import io.dorvavo.desktop.model.InstalledChannel
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.NodeCoreSource
import io.dorvavo.desktop.model.NodeMode
import io.dorvavo.desktop.model.NodeScript
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.ServerProbe
import io.dorvavo.desktop.model.SshTarget
import io.dorvavo.desktop.model.TransportType
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthMethod
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * One SSH session to one of the user's servers at a time: logs in, checks the host key, probes
 * the server and works on its node channels. Failures are [io.dorvavo.desktop.model.NodeWizardException]s.
 *
 * On the server a channel NAME is the systemd service `dorvavo-NAME.service` running the core
 * (`/opt/dorvavo/core/dorvavo-core exit …`) with its settings in `/etc/dorvavo/NAME.conf`; the core
 * files come from [core], the local folder of the core for a source. All paths sit under the
 * server's `$DORVAVO_ROOT` when it is set (the VPS stand-in's sandbox), else under `/`.
 */
class NodeWizardService(private val core: (NodeCoreSource) -> File?) {
    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    /** What the wizard did, for the journal. */
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()
    /**
     * Ids keep growing after old lines are dropped, so no two lines ever share one.
     */
    private var nextLogId = 0L

    private var ssh: SSHClient? = null
    private var target: SshTarget? = null
    private var source = NodeCoreSource.Official
    /**
     * Set by the probe: "root", "none", "password" or "missing"; "" before any login.
     */
    private var sudoMode = ""

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /**
     * Opens the session, replacing any open one, and probes the server. An unknown host key
     * ([SshTarget.hostKey] empty) or a different one throws with the fingerprint and trust or mismatch.
     */
    suspend fun connect(target: SshTarget, source: NodeCoreSource): ServerProbe = withContext(Dispatchers.IO) {
        // Any earlier session is dropped first, so a failed connect leaves no session open.
        close()
        log(LogLevel.Info, "Вхожу на ${target.host}:${target.port} как ${target.user}")
        var seen: String? = null
        val client = SSHClient()
        client.connectTimeout = 15_000
        client.addHostKeyVerifier(object : HostKeyVerifier {
            override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                // The verifier records the key before answering; returning false makes connect
                // throw, and the catch reports the recorded fingerprint.
                seen = fingerprint(key)
                return seen == target.hostKey
            }

            // An empty list leaves sshj's default order of host key algorithms.
            override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
        })
        try {
            client.connect(target.host, target.port)
        } catch (e: IOException) {
            client.close()
            val key = seen
            // A seen key equal to the stored one means the failure came after verification, so it
            // is reported as a plain connection error.
            if (key != null && key != target.hostKey) {
                val unknown = target.hostKey.isEmpty()
                log(LogLevel.Warning, if (unknown) "Ключ сервера незнаком: $key" else "Ключ сервера сменился: $key")
                throw NodeWizardException(
                    if (unknown) "Сервер незнаком: подтвердите его ключ" else "Ключ сервера сменился",
                    hostKey = key,
                    trust = unknown,
                    mismatch = !unknown,
                )
            }
            throw failure("Не удалось подключиться к ${target.host}:${target.port}: ${e.message}")
        }
        try {
            val methods = mutableListOf<AuthMethod>()
            if (target.key.isNotBlank()) {
                // An empty passphrase passes no finder, for keys that are not encrypted.
                val finder = target.passphrase.takeIf { it.isNotEmpty() }?.let { PasswordUtils.createOneOff(it.toCharArray()) }
                // Opened here, so that a wrong passphrase is told apart from a refused login.
                methods += AuthPublickey(client.loadKeys(target.key, null, finder).also { it.private })
            }
            if (target.password.isNotEmpty()) methods += AuthPassword(PasswordUtils.createOneOff(target.password.toCharArray()))
            client.auth(target.user, methods)
        } catch (e: UserAuthException) {
            client.close()
            throw failure("Сервер не принял пароль или ключ")
        } catch (e: IOException) {
            client.close()
            throw failure("Не получилось открыть ключ: проверьте ключ и его пароль (${e.message})")
        }
        // Session, target and source are stored only after login succeeds.
        ssh = client
        this@NodeWizardService.target = target
        this@NodeWizardService.source = source
        probe(target)
    }

    /** Closes the open session, if any. */
    fun close() {
        // Errors while closing are ignored, so a dead connection still clears.
        ssh?.let { runCatching { it.close() } }
        ssh = null
    }

    /** Reads one installed channel, running sudo with [sudo] ("" for none); a refused password throws with sudo. */
    suspend fun showChannel(channel: String, sudo: String): InstalledChannel = withContext(Dispatchers.IO) {
        read(channel, sudo)
    }

    /** Makes cups.online rooms for a node; returns the carrier value. */
    suspend fun createCupsRooms(): String = fromServer(CUPS_ROOMS, post = true)

    /** Makes Avito rooms for a node; returns the carrier value. */
    suspend fun createAvitoRooms(): String = fromServer(AVITO_ROOMS, post = true)

    /** Makes a board for a node's board script; returns its value. */
    suspend fun createBoard(): String = fromServer(BOARDS, post = true)

    /**
     * Installs a new channel as [setup] says (port 0: any free one) and starts its service; returns
     * the channel as installed.
     */
    suspend fun installChannel(setup: InstalledChannel, sudo: String): InstalledChannel = withContext(Dispatchers.IO) {
        needSudo(sudo)
        // With no settings folder yet, the list is empty and the first name is node1.
        val taken = run("ls \"\${DORVAVO_ROOT:-}/etc/dorvavo\" 2>/dev/null").out.lines()
        // The lowest free number: with node1.conf and node3.conf present, this picks node2.
        val name = generateSequence(1) { it + 1 }.map { "node$it" }.first { "$it.conf" !in taken }
        val port = setup.port.takeIf { it > 0 } ?: freePort()
        val files = core(source)?.listFiles()?.filter { it.isFile }.orEmpty()
        if (files.none { it.name == "dorvavo-core" }) throw failure("Нет ядра, которое можно поставить на сервер")
        log(LogLevel.Info, "Ставлю ноду $name на порт $port: копирую ядро (${files.size} файла)")
        // Each file goes into the login user's home over plain SSH, with no sudo; the root script
        // below moves them into place. check() stops at the first failed copy.
        files.forEach { run("mkdir -p ~/.dorvavo-core && cat > ~/.dorvavo-core/${it.name}", it.readBytes()).check() }
        // Order matters: the core is in place before the unit exists, and write() reloads systemd
        // before `enable --now` starts the unit.
        privileged(
            """
            mkdir -p "${'$'}R/opt/dorvavo/core"
            cp "${'$'}U/.dorvavo-core/"* "${'$'}R/opt/dorvavo/core/" && rm -rf "${'$'}U/.dorvavo-core"
            chmod 755 "${'$'}R/opt/dorvavo/core/dorvavo-core"
            """ + write(setup.copy(channel = name, port = port)) + "systemctl enable --now ${unit(name)}\n",
            sudo,
        )
        started(name, port, sudo)
    }

    /** Rewrites the channel [setup] names and restarts its service; returns it as read back. */
    suspend fun applyChannel(setup: InstalledChannel, sudo: String): InstalledChannel = withContext(Dispatchers.IO) {
        needSudo(sudo)
        log(LogLevel.Info, "Меняю ноду ${setup.channel}: порт ${setup.port}, ${setup.mode.label}")
        // A restart makes the service read the rewritten settings file and unit.
        privileged(write(setup) + "systemctl restart ${unit(setup.channel)}\n", sudo)
        started(setup.channel, setup.port, sudo)
    }

    /** Stops the channel's service and deletes it from the server. */
    suspend fun removeChannel(channel: String, sudo: String): Unit = withContext(Dispatchers.IO) {
        needSudo(sudo)
        log(LogLevel.Info, "Удаляю ноду $channel")
        // The last line removes the core and the settings folder only once no other channel's
        // settings file is left.
        privileged(
            """
            systemctl disable --now ${unit(channel)}
            rm -f "${'$'}R/etc/systemd/system/${unit(channel)}" "${'$'}R/etc/dorvavo/$channel.conf"
            systemctl daemon-reload
            [ -n "$(ls "${'$'}R/etc/dorvavo")" ] || rm -rf "${'$'}R/opt/dorvavo" "${'$'}R/etc/dorvavo"
            """,
            sudo,
        )
        log(LogLevel.Success, "Нода $channel удалена")
    }

    /** Checks from the server that the node can use the document [carrier]; throws when it cannot. */
    suspend fun checkDocument(carrier: Carrier) {
        fromServer(carrier.value)
    }

    /** Asks [url] (through [Outside]) from the server with curl; returns the answer, throws with curl's error. */
    private suspend fun fromServer(url: String, post: Boolean = false): String = withContext(Dispatchers.IO) {
        // Single quotes are stripped so the URL cannot end the shell quoting; with -f, an HTTP
        // error gives a nonzero exit, and check() turns it into curl's last stderr line.
        run("curl -fsS ${if (post) "-X POST " else ""}'${Outside.url(url).replace("'", "")}'").check().out.trim()
    }

    // ───── On the server. ─────────────────────────────────────────────────

    private class Reply(val code: Int, val out: String, val err: String) {
        /**
         * The last stderr line becomes the message; with no stderr, the exit code.
         */
        fun check(): Reply = if (code == 0) this else throw NodeWizardException(err.trim().lines().lastOrNull().orEmpty().ifEmpty { "Команда на сервере не прошла (код $code)" })
    }

    /** Runs [command] as the login user, with [input] on its stdin. */
    private fun run(command: String, input: ByteArray = ByteArray(0)): Reply {
        // A dropped connection throws here; nothing reconnects.
        val client = ssh?.takeIf { it.isConnected } ?: throw NodeWizardException("Нет входа на сервер")
        client.startSession().use { session ->
            val c = session.exec(command)
            // Closing stdin after writing lets `cat` and `sudo -S` see the end of input.
            c.outputStream.use { it.write(input) }
            val out = c.inputStream.readBytes().decodeToString()
            val err = c.errorStream.readBytes().decodeToString()
            // A missing exit status becomes -1, which check() treats as a failure.
            c.join(10, TimeUnit.MINUTES)
            return Reply(c.exitStatus ?: -1, out, err)
        }
    }

    /**
     * Runs [script] as root (through `sudo -S` unless the login is root) with `R` = the server's root
     * folder and `U` = the login user's home; a refused password throws with sudo.
     */
    private fun privileged(script: String, sudo: String): String {
        // set -e stops at the first failing line. R and U arrive as $1 and $2, so the login shell
        // expands DORVAVO_ROOT and HOME, not root's shell.
        val text = "set -e\nR=\"$1\"; U=\"$2\"\n" + script.trimIndent()
        // Each ' becomes '\'' so the whole script stays one argument to sh -c; for example it's →
        // 'it'\''s'.
        val quoted = "'" + text.replace("'", "'\\''") + "'"
        val asRoot = sudoMode == "root"
        // -p '' keeps sudo's prompt out of the output, and -S reads the password from stdin, which
        // is sent only in password mode. The `sh` after the script is $0, so the next two values
        // become $1 and $2.
        val reply = run(
            (if (asRoot) "" else "sudo -S -p '' ") + "sh -c $quoted sh \"\${DORVAVO_ROOT:-}\" \"\$HOME\"",
            if (sudoMode == "password") "$sudo\n".toByteArray() else ByteArray(0),
        )
        // Matched on sudo's messages, since the exit code alone does not tell a refused password
        // from a failing script.
        if (reply.code != 0 && SUDO_REFUSED.any { it in reply.err }) {
            log(LogLevel.Error, "sudo не принял пароль")
            throw NodeWizardException("sudo не принял пароль", sudo = true)
        }
        if (reply.code != 0) log(LogLevel.Error, reply.err.trim().ifEmpty { "Команда на сервере не прошла (код ${reply.code})" })
        return reply.check().out
    }

    private fun needSudo(sudo: String) {
        // Modes "root" and "none" need no password.
        if (sudoMode == "password" && sudo.isEmpty()) throw NodeWizardException("Введите пароль sudo", sudo = true)
        if (sudoMode == "missing") throw failure("На сервере нет sudo: войдите как root")
    }

    /** What the server is: who we are there, its channels, its addresses and what L3 needs. */
    private fun probe(target: SshTarget): ServerProbe {
        // Keys repeat (one `channel=` line per channel), so values are grouped into lists.
        val values = run(PROBE).check().out.lines().filter { '=' in it }
            .groupBy({ it.substringBefore('=') }, { it.substringAfter('=').trim() })
        fun one(key: String) = values[key]?.firstOrNull().orEmpty()
        sudoMode = one("sudo")
        // "systemd 252 (…)" gives 252; no match gives 0, which reads as too old for L3.
        val systemd = Regex("systemd (\\d+)").find(one("systemd"))?.groupValues?.get(1)?.toInt() ?: 0
        val l3 = when {
            one("iptables").isEmpty() -> "Для L3 на сервере нужны iptables"
            systemd < 231 -> "Для L3 серверу нужен systemd 231 или новее"
            else -> null
        }
        // Addresses the server reports, plus those the host name resolves to here; a failed lookup
        // adds none, and the set folds duplicates.
        val addresses = one("addresses").split(' ').filter { it.isNotBlank() } +
            runCatching { InetAddress.getAllByName(target.host).map { it.hostAddress } }.getOrDefault(emptyList())
        val probe = ServerProbe(one("sudo"), values["channel"].orEmpty(), addresses.toSet(), l3)
        log(LogLevel.Success, "Вход выполнен: sudo — ${probe.sudo}, нод ${probe.channels.size}, адреса ${probe.addresses.joinToString()}")
        return probe
    }

    /** The settings file of a channel and the core's command line in its service. */
    private fun write(node: InstalledChannel): String {
        val host = target?.host.orEmpty()
        val conf = listOf(
            "DORVAVO_SECRET" to node.key,
            "PORT" to node.port.toString(),
            "HOST" to host,
            "BACKEND" to node.mode.cli.ifEmpty { "l4" },
            "CARRIERS" to node.carriers.joinToString(" ") { "${it.type.cliName}=${it.value}" },
        ) + node.scripts.map { "SCRIPT_${it.id}" to it.value }
        // L3: raw packets need CAP_NET_RAW, and the kernel's own RSTs from the server's address are dropped while it runs.
        val l3 = if (node.mode == NodeMode.L3) {
            "AmbientCapabilities=CAP_NET_RAW\n" +
                "ExecStartPre=/usr/sbin/iptables -I OUTPUT -p tcp --tcp-flags RST RST -s \\\${HOST} -j DROP\n" +
                "ExecStopPost=/usr/sbin/iptables -D OUTPUT -p tcp --tcp-flags RST RST -s \\\${HOST} -j DROP\n"
        } else {
            ""
        }
        // The settings heredoc is quoted, so nothing in the values expands, and umask 077 leaves
        // the file with the secret readable by root only; read() strips the single quotes again.
        // The unit heredoc is not quoted: $R expands now, and `\${PORT}` lands as `${PORT}` for
        // systemd to fill from EnvironmentFile. Unbraced `$CARRIERS` is split by systemd into one
        // argument per carrier.
        return """
            mkdir -p "${'$'}R/etc/dorvavo" "${'$'}R/etc/systemd/system"
            umask 077
            cat > "${'$'}R/etc/dorvavo/${node.channel}.conf" <<'DORVAVO_END'
            """.trimIndent() + "\n" + conf.joinToString("") { (k, v) -> "$k='$v'\n" } + "DORVAVO_END\n" +
            "umask 022\ncat > \"\$R/etc/systemd/system/${unit(node.channel)}\" <<DORVAVO_END\n" +
            "[Unit]\nDescription=DorvaVo node ${node.channel}\nAfter=network-online.target\n\n[Service]\n" +
            "EnvironmentFile=\$R/etc/dorvavo/${node.channel}.conf\n" +
            "ExecStart=\$R/opt/dorvavo/core/dorvavo-core exit --port \\\${PORT} --host \\\${HOST} --name ${node.channel} --backend \\\${BACKEND} \\\$CARRIERS\n" +
            l3 + "Restart=on-failure\n\n[Install]\nWantedBy=multi-user.target\nDORVAVO_END\n" +
            "systemctl daemon-reload\n"
    }

    /** Reads a channel back: its settings file and its service's state. */
    private fun read(channel: String, sudo: String): InstalledChannel {
        // `|| true` keeps set -e from stopping when the service is not active, so the state word
        // is still the last line.
        val text = privileged("cat \"\$R/etc/dorvavo/$channel.conf\"\nsystemctl is-active ${unit(channel)} || true", sudo)
        val values = text.lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=').removeSurrounding("'") }
        // The state is the last non-blank line, the `systemctl is-active` answer; carriers of
        // unknown type are dropped.
        return InstalledChannel(
            channel = channel,
            port = values["PORT"]?.toIntOrNull() ?: 0,
            key = values["DORVAVO_SECRET"].orEmpty(),
            state = text.lines().last { it.isNotBlank() }.trim(),
            mode = NodeMode.of(values["BACKEND"].orEmpty()),
            carriers = values["CARRIERS"].orEmpty().split(' ').filter { '=' in it }.mapNotNull { c ->
                TransportType.fromCli(c.substringBefore('='))?.let { Carrier(it, c.substringAfter('=')) }
            },
            scripts = values.filterKeys { it.startsWith("SCRIPT_") }.map { (k, v) -> NodeScript(k.removePrefix("SCRIPT_"), v) },
        )
    }

    /** Waits until the started node answers on its port; a failed service throws with its journal. */
    private suspend fun started(channel: String, port: Int, sudo: String): InstalledChannel {
        val host = target?.host.orEmpty()
        repeat(START_POLLS) {
            // The delay comes first, so the service has time to bind. At most 40 polls of 0.5 s
            // plus up to 2 s each to connect.
            delay(500)
            // The connection is made from this machine, so a port the server's firewall blocks
            // never answers.
            val answers = runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 2_000) } }.isSuccess
            if (answers) {
                log(LogLevel.Success, "Нода $channel работает на $host:$port")
                return read(channel, sudo)
            }
            // A service still activating or restarting is not "failed", so polling goes on.
            if (run("systemctl is-active ${unit(channel)}").out.trim() == "failed") {
                val journal = privileged("journalctl -u ${unit(channel)} -n 15 --no-pager || true", sudo).trim()
                journal.lines().filter { it.isNotBlank() }.forEach { log(LogLevel.Error, it) }
                throw failure("Нода не запустилась: ${journal.lines().lastOrNull().orEmpty().ifEmpty { "служба упала" }}")
            }
        }
        throw failure("Нода не ответила на $host:$port: проверьте, что порт открыт в файрволе сервера")
    }

    /** A port nothing listens on, from the server's own list of listening sockets. */
    private fun freePort(): Int {
        // Rows whose state column is 0A are listening sockets. The port is the hex after the last
        // ':' of column 1; for example 0100007F:1F90 gives 8080. The header row has "st" there and
        // drops out.
        val listening = run("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null").out.lines()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size > 3 && it[3] == "0A" }
            .mapNotNull { it[1].substringAfterLast(':').toIntOrNull(16) }.toSet()
        return generateSequence { (20_000..60_000).random() }.first { it !in listening }
    }

    private fun unit(channel: String) = "dorvavo-$channel.service"

    private fun fingerprint(key: PublicKey): String {
        // SHA-256 of the key's SSH wire encoding, base64 without padding, in the form `ssh-keygen
        // -l` prints.
        val blob = Buffer.PlainBuffer().putPublicKey(key).compactData
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
    }

    private fun failure(message: String): NodeWizardException {
        log(LogLevel.Error, message)
        return NodeWizardException(message)
    }

    private fun log(level: LogLevel, text: String) {
        // Only the newest MAX_LOGS lines are kept.
        _logs.update { (it + LogLine(nextLogId++, System.currentTimeMillis(), level, text)).takeLast(MAX_LOGS) }
    }

    private companion object {
        /** Where rooms and boards are made; each answers the new one's link. */
        const val CUPS_ROOMS = "https://cups.online/api/rooms"
        const val AVITO_ROOMS = "https://www.avito.ru/web/rooms"
        const val BOARDS = "https://yandex.ru/boards/create"

        /** What a fresh login asks the server, as the login user; one `key=value` a line. */
        val PROBE = """
            R="${'$'}{DORVAVO_ROOT:-}"
            if [ "$(id -u)" = 0 ]; then echo sudo=root
            elif sudo -n true 2>/dev/null; then echo sudo=none
            elif command -v sudo >/dev/null; then echo sudo=password
            else echo sudo=missing; fi
            for f in "${'$'}R/etc/dorvavo"/*.conf; do [ -f "${'$'}f" ] && echo "channel=$(basename "${'$'}f" .conf)"; done
            echo "addresses=$(hostname -I 2>/dev/null)"
            echo "iptables=$(command -v iptables || ls /usr/sbin/iptables 2>/dev/null)"
            echo "systemd=$(systemctl --version 2>/dev/null | head -n 1)"
            true
        """.trimIndent()

        /** What sudo says when it refuses or lacks the password. */
        val SUDO_REFUSED = listOf("incorrect password", "Sorry, try again", "no password was provided", "password is required")

        /** Half-second polls while a started node comes up. */
        const val START_POLLS = 40
        const val MAX_LOGS = 2000
    }
}
