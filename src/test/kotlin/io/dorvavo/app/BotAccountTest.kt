package io.dorvavo.app

import io.dorvavo.app.account.PurchaseModel
import io.dorvavo.app.account.PurchaseUi
import io.dorvavo.app.account.SignInModel
import io.dorvavo.app.account.SignInUi
import io.dorvavo.app.account.SubscriptionModel
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.data.RedirectSignIn
import io.dorvavo.desktop.model.BotState
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.stubs.account.AccountStandIn
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The DorvaVo account through the screens' models, on a real container, against the account stand-in. */
class BotAccountTest {
    @TempDir lateinit var dir: File

    private val standIn = AccountStandIn("test-client").start()
    // One thread, as the window's: a cancelled attempt ends before the next one starts.
    private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    private val opened = mutableListOf<String>()
    private val platform = object : PlatformServices by DesktopPlatform {
        override fun openUrl(url: String) { opened += url }
    }
    private val container by lazy {
        mapOf(
            "dorvavo.data" to dir.path,
            "dorvavo.signin.client" to "test-client",
            "dorvavo.outside.api.vendor.example" to standIn.url,
            "dorvavo.outside.id.vendor.example" to standIn.url,
        ).forEach { (k, v) -> System.setProperty(k, v) }
        AppContainer(platform, scope)
    }
    private val bot get() = container.bot.state.value

    @AfterEach
    fun end() {
        scope.cancel()
        standIn.stop()
        listOf("dorvavo.signin.client", "dorvavo.outside.api.vendor.example", "dorvavo.outside.id.vendor.example")
            .forEach(System::clearProperty)
    }

    private fun await(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** What the browser does with the sign-in page: the identity provider sends it back with a code. */
    private fun browse(page: String): String = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(page)).build(), HttpResponse.BodyHandlers.discarding())
        .headers().firstValue("Location").get()

    private fun waitingPage(model: SignInModel): String {
        model.start()
        await { model.ui is SignInUi.Waiting }
        return (model.ui as SignInUi.Waiting).pageUrl.also { assertEquals(it, opened.last()) }
    }

    /** What `main` does with the redirect the system hands it. */
    private fun deliver(url: String) = assertTrue((container.signIn as RedirectSignIn).deliver(url))

    private fun signIn() {
        val model = SignInModel(container, scope)
        deliver(browse(waitingPage(model)))
        await { model.ui == SignInUi.Done }
    }

    @Test
    fun `sign-in completes and saves the session, a stale return is refused`() {
        val model = SignInModel(container, scope)
        val stale = browse(waitingPage(model))
        model.cancel()
        val fresh = browse(waitingPage(model))
        deliver(stale)
        Thread.sleep(300)
        assertTrue(model.ui is SignInUi.Waiting)

        deliver(fresh)
        await { model.ui == SignInUi.Done }
        val saved = Json { ignoreUnknownKeys = true }.decodeFromString<BotState>(File(dir, "bot.json").readText())
        assertEquals(10_000_000_000_000_001L, saved.session?.userId)
        assertEquals("Свои документы", saved.slots?.single()?.planName)
        assertTrue(saved.subscription?.isActive == true)
    }

    @Test
    fun `a place with no document cannot start, with one it connects`() {
        signIn()
        val model = SubscriptionModel(container, scope)
        val slot = bot.slots!!.single()
        model.startSlot(slot.id)
        await { model.busy == null && model.error != null }
        assertEquals("Сначала добавьте документ: место работает на ваших документах", model.error)

        // A list that arrives after its sheet was closed is dropped.
        val gate = CountDownLatch(1)
        scope.launch { gate.await() }
        model.openSlotSetup(slot.id)
        model.closeSlotSetup()
        gate.countDown()
        Thread.sleep(300)
        assertNull(model.documents)

        model.openSlotSetup(slot.id)
        await { model.documents != null }
        model.addDocument("https://example.org/doc")
        await { model.busy == null && model.error != null }
        model.addDocument("https://disk.yandex.ru/i/abc")
        await { model.documents?.size == 1 }
        model.checkDocument(model.documents!!.single().id)
        await { model.documents?.single()?.status == "ok" }
        model.connectSlot()
        await { model.notice == "Место настроено. Подключение появится само" }
        val link = bot.links.single()
        assertTrue(link.account && bot.slots!!.single().canStop)
        assertEquals(ProfileSource.Bot, container.profiles.profiles.value.single { it.id == link.profileId }.source)
        // The account's own link added again by hand stays one entry.
        runBlocking { container.bot.addLink(DorvaVoBot.linkOf(link.token)) }
        assertEquals(listOf(link.token to true), bot.links.map { it.token to it.account })
    }

    @Test
    fun `checkout leaves an unpaid invoice the check keeps open, a test-paid one refreshes the account`() {
        signIn()
        val purchase = PurchaseModel(container, scope)
        purchase.open()
        await { purchase.ui is PurchaseUi.Choose && purchase.methods.isNotEmpty() }
        purchase.select("month")
        purchase.pay()
        // Not busy once the page is handed to the browser, which comes after the invoice is saved.
        await { bot.pendingInvoice?.invoice != null && !purchase.busy }
        val pending = bot.pendingInvoice!!
        assertTrue(pending.key.isNotEmpty())
        assertEquals(pending.invoice!!.payUrl, opened.last())
        assertTrue(opened.last().startsWith("https://127.0.0.1:"))

        purchase.check()
        await { purchase.notice == "Оплата ещё не пришла" }
        assertTrue(purchase.ui is PurchaseUi.Waiting)
        // Paying again under the saved key gets the same invoice.
        assertEquals(pending.invoice, runBlocking { container.bot.checkout("month", pending.gateway) })

        standIn.pay(pending.invoice!!.id)
        purchase.check()
        await { purchase.ui is PurchaseUi.Paid && bot.subscription?.maxSessions == 2 }
        assertNotNull(container.profiles.profiles.value.singleOrNull { it.source == ProfileSource.Bot })
        purchase.done()
        await { bot.pendingInvoice == null }
    }

    @Test
    fun `sign out removes the account's profiles`() {
        signIn()
        val invoice = runBlocking { container.bot.checkout("month", "card") }
        standIn.pay(invoice.id)
        runBlocking { container.bot.checkInvoice() }
        val profile = container.profiles.profiles.value.single { it.source == ProfileSource.Bot }
        container.settings.update { it.copy(selectedProfileId = profile.id) }

        val model = SubscriptionModel(container, scope)
        model.botSignOut()
        await { bot.session == null }
        assertTrue(container.profiles.profiles.value.none { it.source == ProfileSource.Bot })
        assertNull(bot.subscription)
        assertNull(container.settings.settings.value.selectedProfileId)
    }
}
