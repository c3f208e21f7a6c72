package io.dorvavo.desktop.service

import io.dorvavo.app.platform.BrowserPage
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AccountSession
import io.dorvavo.desktop.model.AuthStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Third-party accounts (Yandex, Mail.ru, MAX): sign-in through a browser page, the saved sessions,
 * their checks and the documents created with them.
 */
class Accounts {
    val sessions: StateFlow<Map<AccountKind, AccountSession>> = MutableStateFlow(emptyMap())
    /** The service whose sign-in page is open; null when none. */
    val signingIn: StateFlow<AccountKind?> = MutableStateFlow(null)
    val page: StateFlow<BrowserPage?> = MutableStateFlow(null)
    val status: StateFlow<Map<AccountKind, AuthStatus>> = MutableStateFlow(emptyMap())
    private val observed = AccountKind.entries.associateWith { MutableStateFlow<AuthStatus>(AuthStatus.SignedOut) }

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

    suspend fun signIn(kind: AccountKind): Unit = throw NotImplementedError(ISSUE)

    fun beginSignIn(kind: AccountKind): Unit = throw NotImplementedError(ISSUE)

    /** Closes the open sign-in page. */
    fun cancel(): Unit = throw NotImplementedError(ISSUE)

    fun cancelAction(): Unit = throw NotImplementedError(ISSUE)

    fun cancelSignIn(kind: AccountKind): Unit = throw NotImplementedError(ISSUE)

    suspend fun check(kind: AccountKind): Unit = throw NotImplementedError(ISSUE)

    fun checkAllInBackground(force: Boolean = false): Unit = throw NotImplementedError(ISSUE)

    fun signOut(kind: AccountKind): Unit = throw NotImplementedError(ISSUE)

    /** Creates a carrier document with the account of [kind] and returns its id. */
    suspend fun createDocument(kind: AccountKind, storeId: String? = null): String = throw NotImplementedError(ISSUE)

    suspend fun createDorvavoAccount(profileId: String?, timeZone: String, languageTag: String): CreatedAccount =
        throw NotImplementedError(ISSUE)

    /** A created account, opened through [openUri]. */
    class CreatedAccount(val openUri: String)

    private companion object {
        const val ISSUE = "Third-party accounts (Yandex, Mail.ru, MAX) and carrier documents: sign in, check, sign out, create, captcha"
    }
}
