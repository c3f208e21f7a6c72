package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.data.AppData
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.CaptchaPrompt
import io.dorvavo.desktop.model.ConnectionMode
import io.dorvavo.desktop.model.ConnectionNarrative
import io.dorvavo.desktop.model.ConnectionState
import io.dorvavo.desktop.model.CoreSource
import io.dorvavo.desktop.model.ExitAddress
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine
import io.dorvavo.desktop.model.Narrated
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.Traffic
import io.dorvavo.desktop.model.TransportType
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the core for a profile, as a client or as the exit node, and reports how it goes: the
 * connection [state], the outside address seen through it, the active carrier, the exit node's share
 * link, pages the user has to go through ([captcha]) and the journal ([logs]).
 *
 * The core is a child process, chosen by the settings' core source, told what to do on its command
 * line (the node key in DORVAVO_SECRET) and heard through its output lines; README describes both.
 * A session ends by ending the process: on [disconnect], on the next [connect], at program exit.
 */
class ConnectionService(
    private val settings: SettingsRepository,
    private val platform: PlatformServices,
    private val accounts: Accounts? = null,
) {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _exitAddress = MutableStateFlow<ExitAddress>(ExitAddress.Unknown)
    val exitAddress: StateFlow<ExitAddress> = _exitAddress.asStateFlow()

    private val _traffic = MutableStateFlow(Traffic())
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    private val _exitShareLink = MutableStateFlow<String?>(null)
    /** The link the core gives while this device is the exit node. */
    val exitShareLink: StateFlow<String?> = _exitShareLink.asStateFlow()

    private val _captcha = MutableStateFlow<CaptchaPrompt?>(null)
    val captcha: StateFlow<CaptchaPrompt?> = _captcha.asStateFlow()

    private val _captchaPage = MutableStateFlow<BrowserPage?>(null)
    val captchaPage: StateFlow<BrowserPage?> = _captchaPage.asStateFlow()

    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    /** The running core, null when none; guarded by this. */
    private var session: Session? = null
    private var captchaUrl: String? = null
    /** The account browser the check's page opens in; made at the first check. */
    private var browser: AccountBrowser? = null
    /**
     * SupervisorJob: a failing page job does not cancel the other jobs in this scope.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The core's answer to the account being passed to the exit node. */
    private var pushed: CompletableDeferred<String>? = null
    private var nextLogId = 0L

    private class Session(val profile: Profile, val mode: ConnectionMode, val proxyPort: Int, val process: Process) {
        /** The first error line the narrative explains, and the last error line. */
        var explained: String? = null
        var lastError: String? = null
    }

    init {
        // The core does not outlive the program.
        Runtime.getRuntime().addShutdownHook(Thread { synchronized(this) { stop() } })
    }

    /** Starts or replaces the session; without [mode], the one in the settings. */
    @Synchronized
    fun connect(profile: Profile, mode: ConnectionMode = settings.settings.value.mode) {
        // One core at a time; `stop` waits for the old process, up to three seconds before forcing
        // it.
        stop()
        _state.value = ConnectionState.Connecting(profile, mode)
        val command = try {
            command(profile, mode)
        } catch (e: IllegalStateException) {
            // A missing core fails the session before any process starts.
            return fail(profile, e.message.orEmpty())
        }
        val process = try {
            // stderr is merged into stdout, so error lines reach `onLine` too.
            ProcessBuilder(command).redirectErrorStream(true)
                .apply { environment()["DORVAVO_SECRET"] = profile.secret }.start()
        } catch (e: IOException) {
            return fail(profile, "Не удалось запустить ядро ${command[0]}: ${e.message}")
        }
        // The core's HTTP proxy sits one port above SOCKS: socksPort 1080 gives 1081 for
        // `checkExit`.
        val s = Session(profile, mode, settings.settings.value.socksPort + 1, process)
        session = s
        // A daemon thread, so reading the core's output does not keep the JVM alive.
        thread(isDaemon = true, name = "core") { read(s) }
    }

    @Synchronized
    fun disconnect() {
        // Disconnecting is shown only while a session exists.
        session?.let { _state.value = ConnectionState.Disconnecting(it.profile) }
        stop()
        _state.value = ConnectionState.Idle
    }

    /** Checks the outside address through the tunnel again. */
    @Synchronized
    fun refreshExitAddress() {
        val s = session ?: return
        // Exit mode has no address to check; client mode is checked only once connected.
        if (s.mode == ConnectionMode.Client && _state.value is ConnectionState.Connected) checkExit(s)
    }

    /** Hands the page's result, its cookies, to the core in one line ("captcha COOKIES") and closes the page. */
    fun submitCaptcha() {
        val page = browser ?: return
        _captcha.update { it?.copy(busy = true) }
        work.launch {
            val cookies = page.cookies(AccountKind.Yandex).entries.joinToString("; ") { "${it.key}=${it.value}" }
            // Locks the service, not the coroutine, so the session cannot be replaced while the
            // answer is written.
            synchronized(this@ConnectionService) {
                // A failed write is ignored; the page is closed either way.
                session?.process?.outputStream?.let { out -> runCatching { out.write("$CAPTCHA_ANSWER$cookies\n".toByteArray()); out.flush() } }
                closeCaptcha()
            }
        }
    }

    /** Opens the check's page in the account browser, with the Yandex session's cookies when there is one. */
    @Synchronized
    fun openCaptcha() {
        val url = captchaUrl ?: return
        // The account browser is made at the first check and reused afterwards.
        val page = browser ?: platform.accountBrowser().also { browser = it }
        _captcha.update { it?.copy(progress = "", error = "") }
        _captchaPage.value = null
        work.launch {
            try {
                // Without a valid Yandex session the page opens with no cookies.
                page.open(AccountKind.Yandex, url, accounts?.validSession(AccountKind.Yandex)?.cookies.orEmpty()) { step ->
                    _captcha.update { it?.copy(progress = step) }
                }
                _captchaPage.value = page.page.value
            } catch (e: Exception) {
                _captcha.update { it?.copy(error = "Страница проверки не открылась: ${e.message}") }
            }
        }
    }

    @Synchronized
    fun dismissCaptcha() = closeCaptcha()

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /** Sends this device's saved [kind] sign-in to the node; throws with a message on failure. */
    suspend fun pushAccountToExit(kind: AccountKind) {
        // The saved sign-in is checked before taking the lock.
        val cookies = accounts?.validSession(kind)?.cookies ?: throw AccountException("Нет входа в ${kind.label}")
        val answer = CompletableDeferred<String>()
        synchronized(this) {
            val out = session?.process?.outputStream ?: throw AccountException("Нет подключения к ноде")
            // Set before writing, so the core's answer cannot arrive with nobody waiting; a later
            // push replaces it.
            pushed = answer
            try {
                out.write("$ACCOUNT${kind.name.lowercase()} ${cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }}\n".toByteArray())
                out.flush()
            } catch (e: IOException) {
                throw AccountException("Ядро не принимает вход: ${e.message}")
            }
        }
        // No answer within 20 seconds fails the push.
        val line = withTimeoutOrNull(PUSH_TIME) { answer.await() } ?: throw AccountException("Нода не ответила")
        // A failure line shows the text after ": ", capitalized: "account yandex: no session"
        // gives "No session".
        if (!line.endsWith(PASSED)) throw AccountException(line.substringAfter(": ").replaceFirstChar { it.uppercase() })
    }

    /** The core's command line (README, "The stand-in core"); fails with the user's message. */
    private fun command(profile: Profile, mode: ConnectionMode): List<String> {
        val s = settings.settings.value
        val core = when (s.coreSource) {
            CoreSource.Bundled -> System.getProperty("dorvavo.core") ?: error("Встроенное ядро не найдено: программа запущена без него")
            CoreSource.Custom -> s.customCorePath.ifBlank { error("Не выбран файл ядра: укажите его в настройках ядра") }
            else -> platform.downloadedCore(s.coreSource)?.let { File(AppData.dir, "core/${s.coreSource.name}/dorvavo-core").path }
                ?: error("Ядро «${s.coreSource.label}» ещё не скачано: скачайте его в настройках ядра")
        }
        // The Core page's log level: -d, -dd or -ddd.
        val debug = if (s.debugLevel > 0) listOf("-" + "d".repeat(s.debugLevel)) else emptyList()
        return if (mode == ConnectionMode.Exit) {
            listOf(core, "exit", "--port", "${s.exitDirectPort}", "--host", s.exitShareHost, "--name", profile.name,
                "--backend", s.exitBackend.name.lowercase()) + debug
        } else {
            listOf(core, "client", "--socks", "${s.socksPort}") +
                (if (s.fullTunnel && platform.fullTunnelSupported) listOf("--tun") else emptyList()) + debug +
                profile.carriers.map { "${it.type.cliName}=${it.value}" }
        }
    }

    /** Reads the core's lines until it ends; an end nobody asked for fails the session. */
    private fun read(s: Session) {
        // Blocks until the core closes its output, normally when it exits.
        s.process.inputStream.bufferedReader().useLines { lines -> lines.forEach { onLine(s, it) } }
        val code = s.process.waitFor()
        synchronized(this) {
            // A session stopped or replaced by this service has already had its state set; nothing
            // more is reported for it.
            if (session !== s) return
            session = null
            reset()
            // An error line is in the journal already; only a silent end needs a line of its own.
            val message = s.explained ?: s.lastError
            if (message != null) _state.value = ConnectionState.Failed(s.profile, message)
            else fail(s.profile, "Ядро остановилось (код $code)")
        }
    }

    @Synchronized
    private fun onLine(s: Session, line: String) {
        // Lines still arriving from a replaced process are dropped.
        if (session !== s) return
        if ("[error]" in line.lowercase() || "fatal" in line.lowercase()) {
            val explained = ConnectionNarrative.explainFatal(line)
            if (s.explained == null) s.explained = explained
            // "[error] dial failed" keeps "dial failed", the text after the first "]".
            s.lastError = line.substringAfter("]").trim()
            log(LogLevel.Error, explained ?: s.lastError!!)
        } else {
            log(LogLevel.Debug, line)
        }
        ConnectionNarrative.readCoreLine(line)?.let(::log)
        when {
            line.startsWith(ACTIVE) -> {
                val name = line.removePrefix(ACTIVE).trim()
                _traffic.value = Traffic(name)
                // Only the first active-transport line connects and checks the exit; later ones
                // only update the traffic label.
                if (_state.value is ConnectionState.Connecting) {
                    _state.value = ConnectionState.Connected(s.profile, s.mode)
                    log(ConnectionNarrative.linkUp(s.mode, listOf(TransportType.fromCli(name)?.shortLabel ?: name)))
                    checkExit(s)
                }
            }
            line.startsWith(SHARE) -> {
                _exitShareLink.value = line.removePrefix(SHARE).trim()
                _exitAddress.value = ExitAddress.NotCheckable
                // In exit mode the share link is what marks the session connected.
                _state.value = ConnectionState.Connected(s.profile, s.mode)
                log(ConnectionNarrative.linkUp(s.mode, emptyList()))
            }
            // `complete` on an already completed answer leaves the first line in place.
            line.startsWith(ACCOUNT) -> pushed?.complete(line)
            line.startsWith(CAPTCHA) -> {
                // An empty URL leaves `captchaUrl` null, and `openCaptcha` then opens nothing.
                captchaUrl = line.removePrefix(CAPTCHA).trim().ifEmpty { null }
                _captcha.value = CaptchaPrompt()
                openCaptcha()
            }
        }
    }

    /** Asks the check service for our address through the core's HTTP proxy. */
    private fun checkExit(s: Session) {
        _exitAddress.value = ExitAddress.Unknown
        // A separate thread, so the lock is not held during the HTTP request.
        thread(isDaemon = true, name = "exit-check") {
            val started = System.currentTimeMillis()
            val result = try {
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", s.proxyPort))
                val http = URL(Outside.url(CHECK_URL)).openConnection(proxy) as HttpURLConnection
                http.connectTimeout = 10_000
                http.readTimeout = 10_000
                val body = http.inputStream.bufferedReader().use { it.readText().trim() }
                // Only digits, hex letters, dots and colons count as an address; other bodies are
                // shown cut to 60 characters.
                if (IP.matches(body)) ExitAddress.Known(body) else ExitAddress.Unavailable("неожиданный ответ: ${body.take(60)}")
            } catch (e: IOException) {
                ExitAddress.Unavailable(e.toString())
            }
            synchronized(this) {
                // A result for a session that has ended or been replaced is dropped.
                if (session !== s) return@thread
                _exitAddress.value = result
                if (result is ExitAddress.Known) {
                    log(ConnectionNarrative.nodeConfirmed(result.ip, System.currentTimeMillis() - started))
                } else {
                    ConnectionNarrative.nodeNotConfirmed((result as ExitAddress.Unavailable).reason).forEach(::log)
                }
            }
        }
    }

    /** Ends the running core, if any. */
    private fun stop() {
        val s = session ?: return
        session = null
        s.process.destroy()
        // Asks the process to end, then forces it after 3 seconds.
        if (!s.process.waitFor(3, TimeUnit.SECONDS)) s.process.destroyForcibly().waitFor()
        reset()
    }

    private fun reset() {
        _traffic.value = Traffic()
        _exitShareLink.value = null
        _exitAddress.value = ExitAddress.Unknown
        closeCaptcha()
    }

    /** Clears the check's prompt and closes its page. */
    private fun closeCaptcha() {
        _captcha.value = null
        _captchaPage.value = null
        browser?.close()
    }

    private fun fail(profile: Profile, message: String) {
        _state.value = ConnectionState.Failed(profile, message)
        log(LogLevel.Error, message)
    }

    private fun log(n: Narrated) = log(n.level, n.text)

    private fun log(level: LogLevel, text: String) {
        // Keeps the last 2000 lines; ids keep counting up across trims and `clearLogs`.
        _logs.update { (it + LogLine(nextLogId++, System.currentTimeMillis(), level, text)).takeLast(MAX_LOGS) }
    }

    private companion object {
        /** The lines of the core this service acts on, besides the narrative's. */
        const val ACTIVE = "active transport:"
        const val SHARE = "share link:"
        const val CAPTCHA = "captcha required:"
        /** The check's result to the core: "captcha <cookies>". */
        const val CAPTCHA_ANSWER = "captcha "
        /** "account <kind> <cookies>" to the core; it answers "account <kind>: passed to the node" or with the failure. */
        const val ACCOUNT = "account "
        const val PASSED = ": passed to the node"
        const val PUSH_TIME = 20_000L

        /** The exit-address check (named by [ConnectionNarrative.linkUpUnchecked]). */
        const val CHECK_URL = "https://api.ipify.org"
        val IP = Regex("[0-9a-fA-F.:]+")
        const val MAX_LOGS = 2000
    }
}
