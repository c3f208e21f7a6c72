package io.dorvavo.app.servers

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.dorvavo.app.nav.Dest
import io.dorvavo.desktop.model.FtpTarget
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.NodeTransports
import io.dorvavo.desktop.model.NodeWizardException
import io.dorvavo.desktop.model.PhpHostingException
import io.dorvavo.desktop.model.PhpHosts
import io.dorvavo.desktop.model.PhpMessages
import io.dorvavo.desktop.model.PhpNodeRef
import io.dorvavo.desktop.model.Profile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PhpHostingService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The hosting wizard: turn a shared PHP host into a server.
 *
 * Two ways in, one way out.
 *
 * *New install*: enter the host's FTP login and the site folder. The app
 * probes the login, uploads the node, prepares a room on cups.online (or
 * reuses one given), waits for the site, starts the node, and proves the
 * round trip.
 *
 * *Existing install*: the user already has a node running. Give its site
 * address (and, when needed, its node token). From here it is the same:
 * room, wait for the site, start, prove.
 */
@Stable
class HostingSetupModel(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val verifier: NodeVerifier = NodeVerifier(container),
) {
    private val service: PhpHostingService = container.phpHosting

    /** Which way: a fresh install over FTP, or an existing node to adopt. */
    var existing by mutableStateOf(false)

    // ───── New install: the FTP account of the host. ────────────────────────
    var ftpHost by mutableStateOf("")
    var ftpPort by mutableStateOf("21")
    var ftpUser by mutableStateOf("")
    var ftpPassword by mutableStateOf("")

    /** The site address; on the existing path it may be a pasted node link. */
    var site by mutableStateOf("")

    /** Connect without transport security (FTP security "none"). */
    var plainFtp by mutableStateOf(false)

    /** Host folder for the node, as typed or picked from [folderChoices]. */
    var folder by mutableStateOf("")

    /** Folders to choose from, offered by a failed probe. */
    var folderChoices by mutableStateOf<List<String>>(emptyList())
        private set

    var chosenToken by mutableStateOf("")
    /** On the existing path: the node's token. */
    var token by mutableStateOf("")

    // ───── The transport for the node's traffic. ───────────────────────────
    var carrier by mutableStateOf(TransportType.CUPSONLINE)
    /** A public Mail.ru share link, used as the room when [carrier] is MAILRU. */
    var mailru by mutableStateOf("")

    // ───── Profile name; empty picks one from the site address. ────────────
    var name by mutableStateOf("")

    private var busyText by mutableStateOf<String?>(null)
    /**
     * A running verifier stage takes precedence over this model's own busy text, so the screen
     * shows the most specific step.
     */
    val busy: String? get() = verifier.stage ?: busyText

    /** A short error message; `null` when nothing is wrong. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Verification failed after the node was installed. */
    var verifyFailed by mutableStateOf<String?>(null)
        private set

    /** The node's security report, as a message for the screen. */
    var securityNote by mutableStateOf<String?>(null)
        private set

    /** Set on success: navigate to the server details. */
    var done by mutableStateOf<Dest.Hosting?>(null)
        private set

    /** A cups.online room taken from a pasted node link. */
    private var knownRoom = ""

    private var job: Job? = null
    private var ftp: FtpTarget? = null
    private var deployedKey: String? = null
    private var made: Profile? = null

    /** The preset matching the host, for the screen to show. */
    val preset: PhpHosts.Preset?
        get() = PhpHosts.presetFor(ftpHost)

    /**
     * On the existing path the site line accepts a pasted node link and takes
     * its token and room from it.
     */
    fun onExistingAddress(input: String) {
        site = input.trim()
        val ref = PhpHosts.nodeAddress(site) ?: return
        if (ref.token.isNotEmpty()) token = ref.token
        when (ref.carrier) {
            TransportType.CUPSONLINE -> {
                carrier = TransportType.CUPSONLINE
                // An empty target in the link leaves any room known from earlier untouched.
                if (ref.target.isNotEmpty()) knownRoom = ref.target
            }
            TransportType.MAILRU -> {
                carrier = TransportType.MAILRU
                if (ref.target.isNotEmpty()) mailru = ref.target
            }
            else -> {}
        }
    }

    /** Picks one of the host folders for the node. */
    fun chooseFolder(dir: String) {
        folder = dir
        // The choices are cleared before the new attempt. A failed probe with that folder may fill
        // them again.
        folderChoices = emptyList()
        install()
    }

    /**
     * Does everything: on the new path probes and uploads, then on both paths
     * picks the room, waits for the site, starts the node, and proves the
     * round trip.
     */
    fun install() {
        formProblem()?.let { error = it; return }
        run("Проверяю…") {
            val site: String
            val key: String
            if (existing) {
                // formProblem has already checked that this address parses, so the non-null
                // assertion holds when install() starts.
                val ref = PhpHosts.nodeAddress(this.site)!!
                site = ref.site
                key = token.trim()
            } else if (ftp == null || deployedKey == null) {
                site = PhpHosts.siteUrl(this.site)!!
                // A port that is not a number falls back to 21. Host text that PhpHosts.ftpHost
                // cannot normalise is used as typed, trimmed.
                val target = FtpTarget(
                    host = PhpHosts.ftpHost(ftpHost) ?: ftpHost.trim(),
                    port = ftpPort.trim().toIntOrNull() ?: 21,
                    user = ftpUser.trim(),
                    password = ftpPassword,
                    security = if (plainFtp) "none" else "auto",
                    folder = folder.trim(),
                    site = site,
                )
                busyText = "Проверяю вход на хостинг…"
                try {
                    service.probe(target)
                } catch (e: PhpHostingException) {
                    // A failed probe may offer candidate folders. They are shown as choices, and
                    // chooseFolder reruns install() with the picked one. The error is still
                    // rethrown so the message appears.
                    if (e.candidates.isNotEmpty()) folderChoices = e.candidates
                    throw e
                }
                // The target is recorded as soon as the probe passes, before the upload. This way
                // canRemove is already true if the deploy fails partway and leaves files on the
                // host.
                ftp = target
                busyText = "Загружаю файлы на хостинг…"
                val deployed = service.deploy(target, chosenToken.trim()) { p ->
                    when (p.phase) {
                        "upload" -> if (p.of > 0) {
                            busyText = "Загружаю файлы на хостинг: ${p.n} из ${p.of}…"
                        }
                        // The host refused an optional file and the install
                        // goes on without it; record that in the log.
                        "skipped" -> service.note(
                            "хостинг не принял необязательный файл, ставлю без него: ${p.note}",
                            LogLevel.Warning,
                        )
                        // The host cut the transfer off and it is sent again;
                        // say so instead of looking frozen.
                        "retry" -> busyText = "Хостинг оборвал передачу, отправляю заново…"
                    }
                }
                securityNote = PhpMessages.security(deployed.security)
                key = deployed.token
                // The password is cleared once the node is deployed. formProblem skips the FTP
                // checks while deployedKey is set, so a retry does not need the password again.
                ftpPassword = ""
                deployedKey = key
            } else {
                site = PhpHosts.siteUrl(this.site)!!
                key = deployedKey!!
            }
            val room = when (carrier) {
                TransportType.MAILRU -> NodeTransports.cleanMailru(mailru)!!
                else -> knownRoom.ifEmpty {
                    busyText = "Создаю комнату cups.online…"
                    service.newRoom().url
                }
            }
            waitForSite(site, key)
            busyText = "Запускаю ноду…"
            service.start(site, key, carrier.cliName, room, true)
            val profile = Profile(
                id = container.profiles.newId(),
                name = name.trim().ifEmpty { "Хостинг · ${site.substringAfter("://")}" },
                transport = carrier,
                value = room,
                source = ProfileSource.Node,
                createdAt = container.platform.now(),
                phpNode = PhpNodeRef(site, key),
                builtin = true,
            )
            container.profiles.upsert(profile)
            // The new profile becomes the active one before the round trip is proven. It stays
            // saved even if the proof fails.
            container.settings.update { it.copy(selectedProfileId = profile.id) }
            made = profile
            prove(profile)
        }
    }

    /** Tries the round trip proof again. */
    fun retryVerify() {
        // Nothing is retried until install() has created a profile.
        val profile = made ?: return
        run("Проверяю ноду…") { prove(profile) }
    }

    /** Waiting for the site or for the round trip proof, which [stopWaiting] ends. */
    val waiting: Boolean get() = waitingSite || verifier.stage != null

    private var waitingSite by mutableStateOf(false)

    /** Stops waiting for the site or for the round trip proof. */
    fun stopWaiting() {
        waitingSite = false
        verifier.stopWaiting()
    }

    /** Keeps the node even though the round trip did not prove. */
    fun keepAnyway() {
        val profile = made ?: return
        verifyFailed = null
        done = Dest.Hosting(profile.id)
    }

    /** Stops the failed node, removes it from the host and deletes its profile. */
    fun removeFailed() {
        run("Удаляю ноду с хостинга…") {
            val profile = made
            val node = profile?.phpNode
            if (profile != null && node != null) {
                // A failure to stop the node is ignored. The host files and the profile are still
                // removed.
                runCatching {
                    service.stop(node.siteUrl, node.token, profile.transport.cliName, profile.value)
                }
            }
            ftp?.let { service.remove(it) }
            profile?.let { container.profiles.delete(it.id) }
            // Resetting these sends the next install() back through the full probe and upload.
            ftp = null
            deployedKey = null
            made = null
            verifyFailed = null
        }
    }

    /** True when there is something to undo on failure. */
    val canRemove: Boolean get() = !existing && ftp != null

    // ───── Internals. ──────────────────────────────────────────────────────

    private suspend fun prove(profile: Profile) {
        verifyFailed = null
        try {
            verifier.verify(profile, emptySet(), null)
            done = Dest.Hosting(profile.id)
        } catch (e: NodeWizardException) {
            // A proof failure goes to verifyFailed, not error. The profile in made stays, so
            // retryVerify, keepAnyway or removeFailed can act on it.
            verifyFailed = e.message ?: "Проверка не прошла"
        }
    }

    /** The first problem with the form, phrased for the setup screen. */
    private fun formProblem(): String? {
        if (existing) {
            if (PhpHosts.nodeAddress(site) == null) {
                return "Укажите адрес сайта с нодой или адрес её страницы, например https://ваш-сайт.ru"
            }
            PhpHosts.tokenProblem(token.trim())?.let { return it }
        } else {
            // After a finished deploy the FTP login is not checked again.
            if (deployedKey == null) {
                // Only the first FTP problem is shown.
                PhpHosts.ftpProblems(ftpHost, ftpPort, ftpUser, ftpPassword).firstOrNull()?.let { return it }
            }
            if (PhpHosts.siteUrl(site) == null) {
                return "Укажите адрес сайта на хостинге, например https://ваш-сайт.ru"
            }
            PhpHosts.chosenTokenProblem(chosenToken.trim())?.let { return it }
        }
        // A Mail.ru share link is required only when that carrier is picked, on both paths.
        if (carrier == TransportType.MAILRU && NodeTransports.cleanMailru(mailru) == null) {
            return "Нужна публичная ссылка на документ Mail.ru: https://cloud.mail.ru/public/…"
        }
        return null
    }

    /**
     * Polls the node on the site a few times until it answers; a site that is
     * not up yet is retried after a pause.
     */
    private suspend fun waitForSite(site: String, token: String) {
        var last: PhpHostingException? = null
        waitingSite = true
        repeat(SITE_TRIES) {
            // stopWaiting ends the wait before the next try with the last failure.
            if (!waitingSite) throw last ?: PhpHostingException("site_unreachable", site)
            try {
                service.check(site, token, carrier.cliName)
                waitingSite = false
                return
            } catch (e: PhpHostingException) {
                // A rejected token on the existing path gets its own error code.
                if (e.code == "site_token" && existing) throw PhpHostingException("site_token_given")
                // Only "site not up yet" codes are retried. Any other failure ends the wait at
                // once.
                if (e.code != "site_unreachable" && e.code != "site_not_phpbox") throw e
                last = e
                busyText = "Жду, пока сайт заработает (${it + 1} из $SITE_TRIES)…"
                // The pause follows every failed try, including the last. With 12 tries and 5000
                // ms each, that is 60 s of pauses before giving up.
                delay(SITE_RETRY_MS)
            }
        }
        // last is null only when no try ran at all.
        throw last ?: PhpHostingException("site_unreachable", site)
    }

    private fun run(doing: String, block: suspend () -> Unit) {
        // Only one job runs at a time. Calls made while it is active are dropped, not queued.
        if (job?.isActive == true) return
        busyText = doing
        error = null
        job = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Не получилось"
            } finally {
                // The busy text is cleared on success, failure and cancellation alike.
                busyText = null
                waitingSite = false
            }
        }
    }

    private companion object {
        /** How many times to poll the site while the node is booting. */
        const val SITE_TRIES = 12

        /** Pause between those tries. */
        const val SITE_RETRY_MS = 5_000L
    }
}
