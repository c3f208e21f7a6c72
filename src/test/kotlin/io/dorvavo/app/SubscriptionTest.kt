package io.dorvavo.app

import io.dorvavo.app.account.SubscriptionModel
import io.dorvavo.app.add.AddKeyModel
import io.dorvavo.app.add.KeyResult
import io.dorvavo.app.nav.Dest
import io.dorvavo.desktop.DesktopPlatform
import io.dorvavo.desktop.data.HttpSubscriptionApi
import io.dorvavo.desktop.model.DocProfile
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ServiceMove
import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.ShareTransport
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.model.managed
import io.dorvavo.desktop.service.AppContainer
import io.dorvavo.desktop.service.FileSubscriptionRepository
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.stubs.subscription.SubscriptionService
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.OWNER_READ
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The subscription jobs through the container's SubscriptionManager and the screens' models, against the stand-in. */
class SubscriptionTest {
    @TempDir lateinit var dir: File

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Payment pages are recorded here instead of opening a browser.
     */
    private val opened = mutableListOf<String>()
    private val platform = object : PlatformServices by DesktopPlatform {
        override fun openUrl(url: String) { opened += url }
    }
    private val codec = ShareLinkCodec()
    private val service = SubscriptionService(base = HOME, locations = listOf(location("a"), location("b")))
    private lateinit var container: AppContainer
    private val manager get() = container.subscription
    private val state get() = manager.state.value

    @BeforeEach
    fun setUp() {
        System.setProperty("dorvavo.data", dir.path)
        System.setProperty("dorvavo.outside.service.vendor.example", "http://127.0.0.1:${service.port}")
        container = AppContainer(platform, scope)
    }

    @AfterEach
    fun tearDown() {
        scope.cancel()
        service.stop()
    }

    /**
     * Each location is a share link for a direct transport to port 9, with secret "s".
     */
    private fun location(id: String) = DocProfile(
        id, "Место $id", codec.encode(ShareConfig("n", listOf(ShareTransport("direct", "127.0.0.1:9")), secret = "s")),
    )

    private fun subscriptionProfiles(c: AppContainer = container) =
        c.profiles.profiles.value.filter { it.source == ProfileSource.Subscription }

    /**
     * Polls every 50 ms using wall time, since the models work on other threads. It fails with
     * "timed out" after ms (30 s by default).
     */
    private fun until(ms: Long = 30_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `a key is added only while active, the upkeep follows its document, and it is removed`() {
        val key = service.addKey("Дом")
        val addKey = AddKeyModel(container, scope)
        // An expired key is still recognised as a subscription, but add returns null and nothing
        // is added.
        addKey.onText(service.invite(service.addKey("Старый", status = "expired")))
        until { addKey.result is KeyResult.Subscription }
        assertNull(addKey.add())

        addKey.onText(service.inviteLink(key))
        until { addKey.result is KeyResult.Subscription }
        // An active key adds its locations and leads to the Account screen.
        assertEquals(Dest.Account, addKey.add())
        // Waits for the file itself, which the start below reads: a save shows the state before writing it.
        until { subscriptionProfiles().size == 2 && FileSubscriptionRepository(dir).state.value?.title == "Дом" }
        assertTrue(subscriptionProfiles().all { it.managed })
        assertEquals(SubscriptionKind.Key, state?.kind)

        // The program starts again over the same data folder; the upkeep's first pass reads the ended key.
        key.status = "expired"
        // Only this container is started; its upkeep runs after start().
        val again = AppContainer(platform, scope).also { it.start() }
        until { again.subscription.state.value?.status == "expired" }
        assertEquals(emptyList(), subscriptionProfiles(again))

        // Signing out also deletes the session file.
        SubscriptionModel(again, scope).signOut()
        until { again.subscription.state.value == null }
        assertFalse(File(dir, "subscription.json").exists())
    }

    @Test
    fun `trial, then checkout stays unpaid under the poll until the test pays`() {
        // Registering alone adds no locations until the trial starts.
        runBlocking { manager.register(LOGIN, PASSWORD) }
        assertEquals(emptyList(), subscriptionProfiles())
        val model = SubscriptionModel(container, scope)
        model.startTrial()
        until { state?.active == true && subscriptionProfiles().size == 2 }
        assertEquals("trial", state?.account?.plan?.id)
        // The session is kept owner-only and reads back; the token stays out of its text.
        val file = File(dir, "subscription.json").toPath()
        // The file is readable and writable by its owner only.
        assertEquals(setOf(OWNER_READ, OWNER_WRITE), Files.getPosixFilePermissions(file))
        assertEquals(state, FileSubscriptionRepository(dir).state.value)
        assertFalse(state!!.deviceToken in state.toString())

        model.openPlans()
        until { model.plans != null }
        model.checkout()
        until { model.order != null }
        val order = model.order!!
        // Checkout opens the payment page at HOME/pay/<orderId> and records the order as pending.
        assertEquals(listOf("$HOME/pay/${order.orderId}"), opened)
        assertEquals(order.orderId, state?.pendingOrder?.orderId)

        // The poll asks after 8 s; billing answers unpaid.
        Thread.sleep(9_000)
        assertEquals("pending", model.order?.status)
        assertFalse(model.paid)

        // From the account screen's banner: check, re-open the page, check again once the test paid.
        model.closePlans()
        model.checkOrder()
        until { model.notice == "Оплата ещё не пришла" }
        model.reopenPayment()
        // reopenPayment opens the same page again, giving a second entry.
        assertEquals(2, opened.size)
        service.pay(order.orderId)
        model.checkOrder()
        until { model.notice == "Оплата получена. Подписка продлена" }
        assertEquals("month", state?.account?.plan?.id)
        assertNull(state?.pendingOrder)
    }

    @Test
    fun `devices, the local password rule, a revoked session and deleting the account`() = runBlocking {
        manager.register(LOGIN, PASSWORD)
        manager.startTrial()
        val api = HttpSubscriptionApi()
        val model = SubscriptionModel(container, scope)
        // A second device logged in outside the app, so the account lists two devices.
        val laptop = api.login(manager.endpoint, LOGIN, PASSWORD, "Ноутбук")
        model.refresh()
        until { state?.account?.devices?.size == 2 }
        model.removeDevice(laptop.deviceId)
        until { state?.account?.devices?.size == 1 }

        // Checked locally before any call: at least 10 characters.
        model.changePassword(PASSWORD, "short", "short")
        assertEquals("Пароль: не короче 10 символов", model.dialogError)
        // A password equal to the login is refused locally as well.
        model.changePassword(PASSWORD, LOGIN, LOGIN)
        assertEquals("Пароль не должен совпадать с логином", model.dialogError)

        // The old password still holds; changing it on the phone ends this device's session.
        val phone = api.login(manager.endpoint, LOGIN, PASSWORD, "Телефон")
        // Changing the password from the phone ends this device's session.
        api.changePassword(manager.endpoint, phone.deviceToken, PASSWORD, NEW_PASSWORD)
        // The locations stay until the next refresh learns that the session has ended.
        assertEquals(2, subscriptionProfiles().size)
        model.refresh()
        until { state == null }
        assertEquals(emptyList(), subscriptionProfiles())

        manager.login(LOGIN, NEW_PASSWORD)
        // A wrong password refuses the deletion and keeps the session.
        model.deleteAccount(PASSWORD)
        until { model.dialogError == "Пароль неверен" }
        model.deleteAccount(NEW_PASSWORD)
        until { state == null }
        // Once the account is deleted, the same login is refused with bad_login.
        assertEquals("bad_login", assertFailsWith<SubscriptionException> { manager.login(LOGIN, NEW_PASSWORD) }.code)
    }

    @Test
    fun `a service move whose healthz fails is not followed`() = runBlocking {
        val moved = SubscriptionService(base = "https://new.vendor.example").apply { healthy = false }
        System.setProperty("dorvavo.outside.new.vendor.example", "http://127.0.0.1:${moved.port}")
        manager.addKey(manager.previewKey(service.invite(service.addKey("Дом"))))
        service.move = ServiceMove("https://new.vendor.example")
        // The refresh still succeeds, but the endpoint stays at HOME.
        assertTrue(manager.refresh())
        assertEquals(HOME, state?.endpoint?.url)
        moved.stop()
    }

    private companion object {
        const val HOME = "https://service.vendor.example"
        const val LOGIN = "me@example.org"
        const val PASSWORD = "password123"
        const val NEW_PASSWORD = "another-password"
    }
}
