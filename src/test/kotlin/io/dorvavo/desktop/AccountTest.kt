package io.dorvavo.desktop

import io.dorvavo.desktop.data.DocumentsRefusal
import io.dorvavo.desktop.data.HttpBotApi
import io.dorvavo.desktop.data.SlotActionRefusal
import io.dorvavo.desktop.model.AccountInfo
import io.dorvavo.desktop.model.AuthResult
import io.dorvavo.desktop.model.DocProfile
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.ProfileSource
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.ServiceMove
import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.ShareTransport
import io.dorvavo.desktop.model.SubscriptionDocument
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.SubscriptionKind
import io.dorvavo.desktop.model.SubscriptionState
import io.dorvavo.desktop.service.ConnectionService
import io.dorvavo.desktop.service.InMemorySubscriptionRepository
import io.dorvavo.desktop.service.PlatformServices
import io.dorvavo.desktop.service.ProfileRepository
import io.dorvavo.desktop.service.SettingsRepository
import io.dorvavo.desktop.service.SubscriptionApi
import io.dorvavo.desktop.service.SubscriptionManager
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Exercises SubscriptionManager against FakeApi, an in-memory subscription store and a
 * ProfileRepository in the temp directory.
 */
class AccountTest {
    @TempDir lateinit var dir: File

    private val codec = ShareLinkCodec()
    /**
     * The platform proxy reads this var on each "now" call, so adding to it ages a pending order
     * without any waiting.
     */
    private var now = 1_700_000_000_000L
    private val api = FakeApi()
    private val repo = InMemorySubscriptionRepository()
    private val profiles by lazy { ProfileRepository(dir) }
    private val manager by lazy {
        // Only "now" and "getDeviceName" are answered; any other platform call throws, so a
        // manager path that starts using one fails here.
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformServices::class.java)) { _, m, _ ->
            when (m.name) {
                "now" -> now
                "getDeviceName" -> "test"
                else -> error("not used: ${m.name}")
            }
        } as PlatformServices
        SubscriptionManager(api, repo, profiles, codec, platform, ConnectionService(SettingsRepository(dir), platform), HOME)
    }

    /**
     * Every location carries a decodable share link with one direct transport; the manager stores
     * it under the id "sub-" plus this id.
     */
    private fun location(id: String) = DocProfile(
        id, "Место $id",
        codec.encode(ShareConfig("n", listOf(ShareTransport("direct", "203.0.113.1:443")), secret = "s")),
    )

    /**
     * Profiles from other sources are left out, so only what the subscription added or removed is
     * compared.
     */
    private fun subscriptionIds() = profiles.profiles.value.filter { it.source == ProfileSource.Subscription }.map { it.id }

    @Test
    fun `document states decide the locations`() = runBlocking {
        // The middle entry's link is not a share link; the two around it must still be added, in
        // order.
        api.doc = SubscriptionDocument(title = "Дом", profiles = listOf(location("a"), DocProfile("bad", "x", "junk"), location("b")))
        manager.addKey(manager.previewKey("https://svc.example/sub/T1"))
        // An undecodable link drops only its own location.
        assertEquals(listOf("sub-a", "sub-b"), subscriptionIds())
        assertEquals(SubscriptionKind.Key, repo.state.value?.kind)

        api.doc = SubscriptionDocument(profiles = listOf(location("b")))
        // refresh() answers true when the document was applied and false on an error.
        assertTrue(manager.refresh())
        assertEquals(listOf("sub-b"), subscriptionIds())
        // The new document has no title, yet the stored title is still the earlier one.
        assertEquals("Дом", repo.state.value?.title)

        // An active document without locations starts the wait; any other status removes them all.
        api.doc = SubscriptionDocument()
        manager.refresh()
        assertTrue(manager.preparing.value)
        api.doc = SubscriptionDocument(status = "expired", profiles = listOf(location("b")))
        manager.refresh()
        assertEquals(emptyList(), subscriptionIds())
        assertEquals("expired", repo.state.value?.status)
        assertTrue(!manager.preparing.value)
    }

    @Test
    fun `a move is followed only to a healthy allowed endpoint`() = runBlocking {
        api.doc = SubscriptionDocument(profiles = listOf(location("a")))
        manager.addKey(manager.previewKey("https://svc.example/sub/T1"))
        // 64 hex characters, 32 bytes.
        val pin = "ab".repeat(32)

        // Refused: an https move whose pin is not 64 hex characters, and an http move without a
        // pin.
        for (refused in listOf(ServiceMove("https://new.example", "xyz"), ServiceMove("http://new.example"))) {
            api.doc = api.doc.copy(service = refused)
            manager.refresh()
            assertEquals(HOME, repo.state.value?.endpoint)
        }
        api.healthy = false
        // The pin is allowed, but the health check fails, so the endpoint stays HOME.
        api.doc = api.doc.copy(service = ServiceMove("https://new.example", pin.uppercase()))
        manager.refresh()
        assertEquals(HOME, repo.state.value?.endpoint)

        api.healthy = true
        manager.refresh()
        // The uppercase pin is stored in lowercase.
        assertEquals(ServiceEndpoint("https://new.example", pin), repo.state.value?.endpoint)
        // The key URL moves to the new host and keeps its path, "/sub/T1".
        assertEquals("https://new.example/sub/T1", repo.state.value?.keyUrl)
    }

    @Test
    fun `account session, orders and the unauthorized answer`() = runBlocking {
        // Account-only calls need an account session.
        assertEquals("unauthorized", assertFailsWith<SubscriptionException> { manager.startTrial() }.code)

        api.doc = SubscriptionDocument(profiles = listOf(location("a")))
        // The trailing space is trimmed before the login reaches the API.
        manager.login("me@example.org ", "password123")
        assertEquals("token", repo.state.value?.deviceToken)
        assertEquals("me@example.org", api.lastLogin)
        assertEquals(listOf("sub-a"), subscriptionIds())

        manager.checkout("month")
        assertEquals("o1", repo.state.value?.pendingOrder?.orderId)
        api.orderStatus = "canceled"
        manager.order("o1")
        assertNull(repo.state.value?.pendingOrder)
        // An order nobody paid within a day is dropped without asking.
        manager.checkout("month")
        api.orderStatus = "pending"
        // 25 hours, past the one-day limit for an unpaid order.
        now += 25 * 3_600_000L
        manager.refresh()
        assertNull(repo.state.value?.pendingOrder)

        // Other errors keep the lines and record the message.
        api.failure = SubscriptionException("network", "нет сети")
        assertTrue(!manager.refresh())
        assertEquals("нет сети", repo.state.value?.lastError)
        assertEquals(listOf("sub-a"), subscriptionIds())

        // Unlike the network error above, unauthorized drops the whole state and every
        // subscription location.
        api.failure = SubscriptionException("unauthorized", "сессия отозвана")
        assertTrue(!manager.refresh())
        assertNull(repo.state.value)
        assertEquals(emptyList(), subscriptionIds())
    }

    @Test
    fun `days left count a started day and end when passed`() {
        // One day is 86 400 units of the argument, and a started day counts: 1 unit left gives 1,
        // 86 401 give 2. An expires of 0 gives no count.
        val state = SubscriptionState(SubscriptionKind.Key, HOME, expires = 1_000_000)
        assertEquals(1, state.daysLeft(1_000_000 - 1))
        assertEquals(1, state.daysLeft(1_000_000 - 86_400))
        assertEquals(2, state.daysLeft(1_000_000 - 86_401))
        assertNull(state.daysLeft(1_000_000))
        assertNull(state.copy(expires = 0).daysLeft(5))
    }

    @Test
    fun `bot refusals map status and body`() {
        val bot = HttpBotApi()
        // A JSON body's "error" and "message" become the refusal's code and message.
        val given = DocumentsRefusal(bot)(400, """{"error":"too_many","message":"Не больше пяти документов"}""")
        assertEquals("too_many" to "Не больше пяти документов", given.code to given.message)

        // A 404 with a non-JSON body gets the fixed not-found text and sets notFound.
        val missing = DocumentsRefusal(bot)(404, "<html>Not Found</html>")
        assertTrue(missing.notFound)
        assertEquals("Документ или место не найдено", missing.message)
        assertEquals("Место не найдено", SlotActionRefusal(bot)(404, "").message)
        assertEquals("Счёт уже выставлен: проверьте оплату", bot.invoiceRefusal(409, "").message)

        // Known statuses map to fixed codes; any other becomes "http_" plus the status, e.g. 418
        // gives "http_418".
        assertEquals("unauthorized", bot.plansRefusal(401, "").code)
        assertEquals("unavailable", bot.slotRefusal(503, "").code)
        assertEquals("http_418", bot.plansRefusal(418, "{}").code)
    }

    /**
     * Tests set these fields between calls to steer the next answer.
     */
    private class FakeApi : SubscriptionApi {
        var doc = SubscriptionDocument()
        var healthy = true
        var failure: SubscriptionException? = null
        var orderStatus = "pending"
        var lastLogin = ""

        private fun account() = AccountInfo(login = "me@example.org", status = "active")

        override suspend fun register(ep: ServiceEndpoint, login: String, password: String, deviceName: String) = error("not used")
        override suspend fun login(ep: ServiceEndpoint, login: String, password: String, deviceName: String, replaceDeviceId: String?): AuthResult {
            lastLogin = login
            return AuthResult("token", "d1", account = account())
        }
        override suspend fun recover(ep: ServiceEndpoint, login: String, recoveryKey: String, newPassword: String, deviceName: String) = error("not used")
        override suspend fun account(ep: ServiceEndpoint, token: String) = account()
        /**
         * `failure` affects only document(); keyDocument() and the rest ignore it.
         */
        override suspend fun document(ep: ServiceEndpoint, token: String): SubscriptionDocument = failure?.let { throw it } ?: doc
        override suspend fun keyDocument(ep: ServiceEndpoint, url: String) = doc
        override suspend fun startTrial(ep: ServiceEndpoint, token: String) = account()
        override suspend fun plans(ep: ServiceEndpoint) = PlansResult()
        override suspend fun checkout(ep: ServiceEndpoint, token: String, planId: String) = OrderInfo("o1", "pending", "https://pay.example/o1")
        override suspend fun order(ep: ServiceEndpoint, token: String, orderId: String) = OrderInfo(orderId, orderStatus)
        override suspend fun removeDevice(ep: ServiceEndpoint, token: String, deviceId: String) = account()
        override suspend fun changePassword(ep: ServiceEndpoint, token: String, password: String, newPassword: String) = account()
        override suspend fun logout(ep: ServiceEndpoint, token: String) {}
        override suspend fun deleteAccount(ep: ServiceEndpoint, token: String, password: String) {}
        /**
         * Unhealthy answers with a "network" failure, like an unreachable service.
         */
        override suspend fun health(ep: ServiceEndpoint) {
            if (!healthy) throw SubscriptionException("network", "не отвечает")
        }
    }

    private companion object {
        /**
         * The starting endpoint, with no pin.
         */
        val HOME = ServiceEndpoint("https://svc.example")
    }
}
