package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AccountSession
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.NodeDocuments
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.YandexTelemost
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Third-party accounts (Yandex, Mail.ru, MAX): sign-in through a browser page, the saved sessions,
 * their checks and the documents created with them.
 */
class Accounts(private val browser: AccountBrowser, dir: File, private val scope: CoroutineScope) {
    private val file = File(dir, "accounts.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A missing or unreadable file gives no saved sessions instead of failing start-up.
     */
    private val saved = MutableStateFlow(
        runCatching { json.decodeFromString<Map<AccountKind, Saved>>(file.readText()) }.getOrDefault(emptyMap()),
    )
    /**
     * Only cookies and the expired flag are shown outside; [write] rebuilds this from [saved].
     */
    private val _sessions = MutableStateFlow(saved.value.mapValues { AccountSession(it.value.cookies, it.value.expired) })
    val sessions: StateFlow<Map<AccountKind, AccountSession>> = _sessions.asStateFlow()
    private val _signingIn = MutableStateFlow<AccountKind?>(null)
    /** The service whose sign-in page is open; null when none. */
    val signingIn: StateFlow<AccountKind?> = _signingIn.asStateFlow()
    val page: StateFlow<BrowserPage?> = browser.page
    /**
     * Every kind gets a status from the start; kinds never saved start SignedOut.
     */
    private val _status = MutableStateFlow(AccountKind.entries.associateWith { kind -> saved.value[kind]?.let(::restored) ?: AuthStatus.SignedOut })
    val status: StateFlow<Map<AccountKind, AuthStatus>> = _status.asStateFlow()
    /**
     * One flow per kind, so a screen can watch a single service; [setStatus] updates this and
     * [status] together.
     */
    private val observed = AccountKind.entries.associateWith { MutableStateFlow(_status.value.getValue(it)) }
    /** Set by [cancel], also before the page has opened. */
    @Volatile private var cancelled = false

    /** A saved sign-in as `accounts.json` keeps it. */
    @Serializable
    private class Saved(val cookies: Map<String, String>, val login: String = "", val checkedAt: Long = 0, val expired: Boolean = false)

    /**
     * An expired save keeps its login, so the screen can still name the account.
     */
    private fun restored(s: Saved): AuthStatus = if (s.expired) AuthStatus.Expired(s.login) else AuthStatus.SignedIn(s.login, s.checkedAt)

    fun observe(kind: AccountKind): StateFlow<AuthStatus> = observed.getValue(kind)

    /** The saved session of [kind] if it has cookies and has not run out. */
    fun validSession(kind: AccountKind): AccountSession? =
        sessions.value[kind]?.takeIf { !it.expired && it.cookies.isNotEmpty() }

    /** What signing in to [kind] is for, shown while signed out. */
    fun descriptionFor(kind: AccountKind): String = when (kind) {
        AccountKind.Yandex -> "Документ и Доска Яндекса работают через вход: без него Яндекс чаще просит проверку."
        AccountKind.Mailru -> "Документы Облака Mail.ru создаются и работают через вход в Mail.ru."
        AccountKind.Max -> "Подключения через MAX работают через вход в MAX."
    }

    /**
     * Opens the service's sign-in page with the saved cookies and waits until the page holds a
     * session the service accepts; then keeps it and closes the page. Closing the page cancels.
     */
    suspend fun signIn(kind: AccountKind) {
        // Restored on cancel or timeout, so a sign-in that does not finish leaves the earlier
        // state.
        val before = _status.value.getValue(kind)
        // Reset here so that a cancel from an earlier sign-in does not end this one.
        cancelled = false
        _signingIn.value = kind
        setStatus(kind, AuthStatus.Busy("Открываю страницу входа…"))
        try {
            // The limit covers the whole sign-in, opening the page included.
            withTimeout(SIGN_IN_TIME) {
                browser.open(kind, pages.getValue(kind).first, sessions.value[kind]?.cookies.orEmpty()) {
                    setStatus(kind, AuthStatus.Busy(it))
                }
                while (true) {
                    // The user closing the page counts the same as [cancel].
                    if (cancelled || browser.closed) throw AccountException("Вход в ${kind.label} отменён", cancelled = true)
                    val cookies = browser.cookies(kind)
                    // No cookies yet means no session, so nothing is asked over the network.
                    if (cookies.isNotEmpty()) {
                        val (result, login) = probe(kind, cookies)
                        // Checked again because the probe can take time; a cancel during it must
                        // not save the session.
                        if (result == ProbeResult.SignedIn && !cancelled) return@withTimeout keep(kind, Saved(cookies, login, System.currentTimeMillis()))
                    }
                    delay(POLL)
                }
            }
        } catch (e: AccountException) {
            // Rethrown as it is, so the caller still sees cancelled = true.
            setStatus(kind, before)
            throw e
        } catch (e: TimeoutCancellationException) {
            setStatus(kind, before)
            throw AccountException("Вход в ${kind.label} не завершён")
        } finally {
            // Runs on every outcome, so no sign-in page stays open.
            browser.close()
            _signingIn.value = null
        }
    }

    /** Closes the open sign-in page. */
    fun cancel() {
        // The flag is set first. It also stops a sign-in whose page has not opened yet, where
        // closing alone would be missed.
        cancelled = true
        browser.close()
    }

    /** Asks the service whether the saved session still holds. */
    suspend fun check(kind: AccountKind) {
        // With no save the kind is signed out, and nothing is asked over the network.
        val s = saved.value[kind] ?: return setStatus(kind, AuthStatus.SignedOut)
        setStatus(kind, AuthStatus.Checking(s.login))
        val (result, login) = probe(kind, s.cookies)
        when (result) {
            // An empty login from the service keeps the saved one.
            ProbeResult.SignedIn -> keep(kind, Saved(s.cookies, login.ifEmpty { s.login }, System.currentTimeMillis()))
            // Saved as expired with the old checkedAt, so it still shows as expired after a
            // restart.
            ProbeResult.Expired -> keep(kind, Saved(s.cookies, s.login, s.checkedAt, expired = true))
            // These two change only the status, not the save, so a later check can still confirm
            // the session.
            ProbeResult.NeedsCheck -> setStatus(kind, AuthStatus.NeedsCheck(s.login))
            ProbeResult.Offline -> setStatus(kind, AuthStatus.Failed("Нет связи с ${kind.label}", s.login))
        }
    }

    /** Checks every saved session that was not confirmed within the hour ([force]: all of them). */
    fun checkAllInBackground(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Each check runs in its own coroutine, so one slow service does not hold up the others.
        saved.value.filter { force || now - it.value.checkedAt > RECHECK }.keys.forEach { scope.launch { check(it) } }
    }

    fun signOut(kind: AccountKind) {
        saved.value -= kind
        write()
        setStatus(kind, AuthStatus.SignedOut)
    }

    /**
     * Creates a carrier document with the account of [kind], named [fileName] or after the time, and
     * returns its link.
     */
    suspend fun createDocument(kind: AccountKind, fileName: String? = null): String {
        val session = validSession(kind) ?: throw AccountException("Сначала войдите в ${kind.label}")
        // With empty profile and node parts left out, the name is "dorvavo_<UTC time>".
        val name = fileName ?: NodeDocuments.fileName("", "", System.currentTimeMillis())
        val (code, body) = request(documentPages.getValue(kind), session.cookies, "name=" + URLEncoder.encode(name, Charsets.UTF_8))
            ?: throw AccountException("Нет связи с ${kind.label}")
        // A 401 makes the status show the ended session; the call still fails just below.
        if (code == 401) check(kind)
        if (code != 200) throw AccountException("${kind.label} не создал документ (код $code)")
        // The service answers with the document link as the body.
        return body.trim()
    }

    /**
     * Opens Telemost with the Yandex session and polls the page until it shows a meeting link;
     * returns the link in its normal form. Closing the page cancels.
     */
    suspend fun createTelemost(name: String): String {
        val session = validSession(AccountKind.Yandex) ?: throw AccountException("Сначала войдите в ${AccountKind.Yandex.label}")
        browser.open(AccountKind.Yandex, YandexTelemost.SITE, session.cookies) {}
        try {
            return withTimeout(SIGN_IN_TIME) {
                var link: String? = null
                while (link == null) {
                    if (browser.closed) throw AccountException("Встреча не создана", cancelled = true)
                    // An answer without "url" means not ready yet. An answer that is not a JSON
                    // object throws and ends the creation.
                    link = Json.parseToJsonElement(browser.evaluate(YandexTelemost.script(name))).jsonObject["url"]?.jsonPrimitive?.content
                    if (link == null) delay(POLL)
                }
                YandexTelemost.clean(link)
            }
        } finally {
            browser.close()
        }
    }

    private fun keep(kind: AccountKind, s: Saved) {
        // The save is changed, then written, then the status is set, so the file holds the session
        // by the time the screen shows it.
        saved.value += kind to s
        write()
        setStatus(kind, restored(s))
    }

    private fun write() {
        // Rebuilt from [saved] on every write, so both always agree.
        _sessions.value = saved.value.mapValues { AccountSession(it.value.cookies, it.value.expired) }
        file.writeText(json.encodeToString(saved.value))
    }

    private fun setStatus(kind: AccountKind, status: AuthStatus) {
        _status.value += kind to status
        observed.getValue(kind).value = status
    }

    /** The service's answer for [cookies]: its session page gives the login, 401 an ended session. */
    private suspend fun probe(kind: AccountKind, cookies: Map<String, String>): Pair<ProbeResult, String> {
        // An unreachable service is Offline, not Expired, so losing the network never marks a
        // session as ended.
        val (code, body) = request(pages.getValue(kind).second, cookies) ?: return ProbeResult.Offline to ""
        return when (code) {
            200 -> ProbeResult.SignedIn to body.trim()
            // 401 and 403 both mean the session ended. Any other code, redirects included, asks
            // the user to check.
            401, 403 -> ProbeResult.Expired to ""
            else -> ProbeResult.NeedsCheck to ""
        }
    }

    /** GET, or POST of a form when [form] is given, with the session cookies; null when unreachable. */
    private suspend fun request(url: String, cookies: Map<String, String>, form: String? = null): Pair<Int, String>? =
        withContext(Dispatchers.IO) {
            try {
                val c = URL(Outside.url(url)).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 20_000
                // Redirects are not followed, so a redirect shows up as its own code instead of
                // the page it leads to.
                c.instanceFollowRedirects = false
                // All cookies go in one header as name=value joined by "; ". An empty map sends an
                // empty header.
                c.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
                if (form != null) {
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    c.outputStream.use { it.write(form.toByteArray()) }
                }
                val code = c.responseCode
                // Codes of 400 and up are read from the error stream. A null stream gives an empty
                // body.
                code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty())
            } catch (e: IOException) {
                // Any IO failure, timeouts included, counts as unreachable.
                null
            }
        }

    private companion object {
        /**
         * One second between polls of the page.
         */
        const val POLL = 1000L
        /**
         * Ten minutes, the limit for signing in and for making a meeting.
         */
        const val SIGN_IN_TIME = 10 * 60_000L
        /**
         * One hour; sessions confirmed more recently are skipped unless the check is forced.
         */
        const val RECHECK = 60 * 60_000L

        /** Each service's sign-in page and the page that answers with the login of a live session. */
        val pages = mapOf(
            AccountKind.Yandex to ("https://passport.yandex.ru/auth" to "https://passport.yandex.ru/session"),
            AccountKind.Mailru to ("https://account.mail.ru/login" to "https://account.mail.ru/session"),
            AccountKind.Max to ("https://web.max.ru/signin" to "https://web.max.ru/session"),
        )

        /** Where a document is created with the session (a form with its name); answers its link. */
        val documentPages = mapOf(
            AccountKind.Yandex to "https://disk.yandex.ru/documents",
            AccountKind.Mailru to "https://cloud.mail.ru/documents",
        )
    }
}
