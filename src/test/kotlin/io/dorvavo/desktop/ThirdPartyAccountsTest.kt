package io.dorvavo.desktop

import io.dorvavo.desktop.model.AccountCookies
import io.dorvavo.desktop.model.AccountKind
import io.dorvavo.desktop.model.AuthStatus
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.AccountException
import io.dorvavo.desktop.service.Accounts
import io.dorvavo.stubs.accounts.AccountSites
import io.dorvavo.stubs.accounts.HOSTS
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ThirdPartyAccountsTest {
    private lateinit var sites: AccountSites
    /**
     * Each test run writes into its own temporary directory.
     */
    private val dir: File = Files.createTempDirectory("accounts").toFile()
    private val scope = CoroutineScope(Dispatchers.Default)

    @BeforeEach
    fun start() {
        sites = AccountSites(login = "ivan")
        // Every host the accounts code calls is sent to the local sites through its
        // dorvavo.outside.<host> property.
        HOSTS.forEach { System.setProperty("dorvavo.outside.$it", "http://127.0.0.1:${sites.port}") }
    }

    @AfterEach
    fun stop() {
        // Cleared so the redirect does not outlast this test.
        HOSTS.forEach { System.clearProperty("dorvavo.outside.$it") }
        sites.close()
        scope.cancel()
        dir.deleteRecursively()
    }

    private fun accounts() = Accounts(HttpAccountBrowser(), dir, scope)

    @Test
    fun `sign in keeps the session, check and sign out read it, a stale cookie reads as expired`() = runBlocking {
        val accounts = accounts()
        withTimeout(10_000) { accounts.signIn(AccountKind.Yandex) }
        // checkedAt is read back from the status because the test cannot predict it.
        assertEquals(AuthStatus.SignedIn("ivan", (accounts.status.value[AccountKind.Yandex] as AuthStatus.SignedIn).checkedAt), accounts.observe(AccountKind.Yandex).value)
        assertTrue("ya_session" in accounts.validSession(AccountKind.Yandex)!!.cookies)
        assertNull(accounts.signingIn.value)
        // Saved: a new start reads it back and the site still accepts it.
        val again = accounts()
        again.check(AccountKind.Yandex)
        assertIs<AuthStatus.SignedIn>(again.observe(AccountKind.Yandex).value)

        // A saved session whose cookie the local site does not accept.
        File(dir, "accounts.json").writeText("""{"Mailru":{"cookies":{"mr_session":"stale"},"login":"old"}}""")
        val stale = accounts()
        stale.check(AccountKind.Mailru)
        assertEquals(AuthStatus.Expired("old"), stale.observe(AccountKind.Mailru).value)
        assertNull(stale.validSession(AccountKind.Mailru))
        // Signing in again opens the page with the stale cookie; the new one the page sets wins.
        withTimeout(10_000) { stale.signIn(AccountKind.Mailru) }
        assertEquals("ivan", (stale.observe(AccountKind.Mailru).value as AuthStatus.SignedIn).login)

        again.signOut(AccountKind.Yandex)
        assertEquals(AuthStatus.SignedOut, again.observe(AccountKind.Yandex).value)
        assertNull(again.validSession(AccountKind.Yandex))
        // A signed-out account cannot create documents.
        assertFailsWith<AccountException> { again.createDocument(AccountKind.Yandex) }
        Unit
    }

    @Test
    fun `cancel closes the sign-in page`() = runBlocking {
        System.setProperty("dorvavo.outside.account.mail.ru", "http://127.0.0.1:1")
        val accounts = accounts()
        val signIn = async(Dispatchers.Default) { runCatching { accounts.signIn(AccountKind.Mailru) } }
        // Wait until the sign-in has actually started; a cancel before that would have nothing to
        // close.
        withTimeout(5_000) { while (accounts.signingIn.value == null) delay(20) }
        accounts.cancel()
        val e = withTimeout(5_000) { signIn.await() }.exceptionOrNull()
        // Cancelling surfaces as an AccountException marked cancelled, and the status stays
        // SignedOut.
        assertTrue(e is AccountException && e.cancelled)
        assertEquals(AuthStatus.SignedOut, accounts.observe(AccountKind.Mailru).value)
    }

    @Test
    fun `account rules`() {
        // Values keep any later "="; a part without "=" or with an empty name is dropped.
        assertEquals(listOf("a" to "b", "c" to "d=e"), AccountCookies.parseHeader("a=b; c=d=e; junk; =x"))
        assertEquals(emptyList(), AccountCookies.parseHeader(""))
        assertEquals(AccountKind.Yandex, AccountKind.of(TransportType.VYANDEX))
        assertEquals(AccountKind.Mailru, AccountKind.of(TransportType.MAILRU))
        assertNull(AccountKind.of(TransportType.DIRECT))
        assertEquals("services.mailru", AccountKind.Mailru.settingsComponent)
        // Only these two create documents, in entry order.
        assertEquals(listOf(AccountKind.Yandex, AccountKind.Mailru), AccountKind.entries.filter { it.createsDocuments })
    }
}
