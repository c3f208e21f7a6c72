// Stands in for dorvavo-service, the self-hostable subscription service HttpSubscriptionApi talks to
// (/api/v1/..., the key documents under /sub/TOKEN, /healthz), with its payment and support pages.
// Plain JDK HTTP server on 127.0.0.1; routes and bodies follow HttpSubscriptionApi and the program's
// own model types. Billing answers unpaid: an order turns paid only through [SubscriptionService.pay]
// (a test's own call). README, "The subscription service stand-in".
package io.dorvavo.stubs.subscription

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dorvavo.desktop.model.AccountInfo
import io.dorvavo.desktop.model.AuthResult
import io.dorvavo.desktop.model.DeviceInfo
import io.dorvavo.desktop.model.DocProfile
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.PaymentInfo
import io.dorvavo.desktop.model.PlanRef
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.ServiceMove
import io.dorvavo.desktop.model.SubPlan
import io.dorvavo.desktop.model.SubscriptionDocument
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The service on 127.0.0.1:[port] (0: a free one). [base] is the address it names itself by in
 * invites, payment pages and support links; [locations] are the places an active subscription gets.
 */
class SubscriptionService(port: Int = 0, base: String? = null, var locations: List<DocProfile> = emptyList()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String = base ?: "http://127.0.0.1:${this.port}"

    /** /healthz answers 200 only while true. */
    @Volatile var healthy = true
    /** The move every document and account answer announces. */
    @Volatile var move: ServiceMove? = null
    val plans = listOf(SubPlan("month", "Месяц", 30, 3, "199 ₽"), SubPlan("year", "Год", 365, 5, "1990 ₽"))

    class Key(val token: String, var title: String, var status: String, var expires: Long, var withLocations: Boolean = true) {
        var announce = ""
    }

    private class Device(val id: String, val name: String, val token: String, var lastSeen: Long)
    private class Account(val id: String, val login: String, var password: String, var recoveryKey: String) {
        var expires = 0L
        var plan: PlanRef? = null
        var trialUsed = false
        val devices = mutableListOf<Device>()
    }
    private class Order(val id: String, val account: Account, val plan: SubPlan, var status: String = "pending")
    private class Refusal(val code: Int, val error: String, message: String, val devices: List<DeviceInfo> = emptyList()) :
        Exception(message)

    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val keys = mutableMapOf<String, Key>()
    private val accounts = mutableListOf<Account>()
    private val orders = mutableMapOf<String, Order>()

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** A new key; its invite is `base/sub/TOKEN`. */
    @Synchronized
    fun addKey(title: String, status: String = "active", days: Int = 30): Key =
        Key(UUID.randomUUID().toString().replace("-", ""), title, status, now() + days * 86_400L).also { keys[it.token] = it }

    fun invite(key: Key): String = "$base/sub/${key.token}"

    /** The key as a `dorvavo://sub` link naming the subscription. */
    fun inviteLink(key: Key): String =
        "dorvavo://sub?u=${URLEncoder.encode(invite(key), "UTF-8")}&n=${URLEncoder.encode(key.title, "UTF-8")}"

    /** The payment arrived: the order closes as paid and its plan's days are added to the account. */
    @Synchronized
    fun pay(orderId: String) {
        val order = orders[orderId] ?: error("no order $orderId")
        if (order.status != "pending") return
        order.status = "paid"
        order.account.expires = maxOf(order.account.expires, now()) + order.plan.days * 86_400L
        order.account.plan = PlanRef(order.plan.id, order.plan.name)
    }

    @Synchronized
    fun orderIds(): List<String> = orders.keys.toList()

    private fun now() = System.currentTimeMillis() / 1000

    private fun handle(ex: HttpExchange) {
        val (code, type, body) = try {
            route(ex)
        } catch (r: Refusal) {
            val devices = json.encodeToJsonElement(ListSerializer(DeviceInfo.serializer()), r.devices)
            Triple(r.code, JSON, buildJsonObject { put("error", r.error); put("message", r.message); put("devices", devices) }.toString())
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Triple<Int, String, String> {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun field(name: String) = runCatching { json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content }
            .getOrNull().orEmpty()
        fun <T> ok(ser: KSerializer<T>, value: T) = Triple(200, JSON, json.encodeToString(ser, value))
        val okBody = Triple(200, JSON, """{"ok":true}""")
        val authed by lazy { session(ex) }
        return when {
            path == "/healthz" -> if (healthy) Triple(200, TEXT, "ok") else Triple(503, TEXT, "down for maintenance")
            method == "GET" && path.startsWith("/sub/") -> {
                val key = keys[path.removePrefix("/sub/")] ?: throw Refusal(404, "not_found", "Ключ не найден")
                ok(SubscriptionDocument.serializer(), document(key.title, key.status, key.expires, key.withLocations, key.announce))
            }
            method == "GET" && path.startsWith("/pay/") -> {
                val order = orders[path.removePrefix("/pay/")] ?: throw Refusal(404, "not_found", "Заказ не найден")
                Triple(200, HTML, "<html><body><h1>Заказ ${order.id}</h1><p>${order.plan.name}, ${order.plan.price}</p>" +
                    "<p>Статус: ${if (order.status == "paid") "оплачен" else "ждёт оплаты"}.</p></body></html>")
            }
            path == "/support" -> Triple(200, HTML, "<html><body><h1>Поддержка</h1><p>Напишите нам, чтобы продлить подписку.</p></body></html>")
            path == "/api/v1/plans" -> ok(PlansResult.serializer(), PlansResult(plans, PaymentInfo("Оплатите заказ на странице оплаты.")))
            path == "/api/v1/register" -> {
                val login = field("login")
                if (login.isBlank() || accounts.any { it.login == login }) throw Refusal(409, "login_taken", "Этот логин занят")
                weak(field("password"))
                val account = Account(UUID.randomUUID().toString(), login, field("password"), secret()).also { accounts += it }
                ok(AuthResult.serializer(), signIn(account, field("deviceName")))
            }
            path == "/api/v1/login" -> {
                val account = accounts.find { it.login == field("login") && it.password == field("password") }
                    ?: throw Refusal(403, "bad_login", "Неверный логин или пароль")
                val replace = field("replaceDeviceId")
                if (replace.isNotEmpty()) account.devices.removeAll { it.id == replace }
                if (account.devices.size >= limit(account)) {
                    throw Refusal(409, "device_limit", "Достигнут предел устройств", infos(account, null))
                }
                ok(AuthResult.serializer(), signIn(account, field("deviceName")))
            }
            path == "/api/v1/recover" -> {
                val account = accounts.find { it.login == field("login") && it.recoveryKey == field("recoveryKey") }
                    ?: throw Refusal(403, "bad_recovery", "Неверный ключ восстановления")
                weak(field("newPassword"))
                account.password = field("newPassword")
                account.recoveryKey = secret()
                account.devices.clear()
                ok(AuthResult.serializer(), signIn(account, field("deviceName")))
            }
            path == "/api/v1/account" -> ok(AccountInfo.serializer(), info(authed.first, authed.second))
            path == "/api/v1/subscription" -> {
                val a = authed.first
                ok(SubscriptionDocument.serializer(), document("DorvaVo", status(a.expires), a.expires, true, ""))
            }
            path == "/api/v1/trial" -> {
                val (a, d) = authed
                if (a.trialUsed) throw Refusal(409, "trial_used", "Пробный период уже использован")
                a.trialUsed = true
                a.expires = now() + 3 * 86_400L
                a.plan = PlanRef("trial", "Пробный")
                ok(AccountInfo.serializer(), info(a, d))
            }
            path == "/api/v1/checkout" -> {
                val plan = plans.find { it.id == field("planId") } ?: throw Refusal(400, "bad_plan", "Нет такого тарифа")
                val order = Order(UUID.randomUUID().toString().take(8), authed.first, plan).also { orders[it.id] = it }
                ok(OrderInfo.serializer(), orderInfo(order))
            }
            path.startsWith("/api/v1/orders/") -> {
                val order = orders[URLDecoder.decode(path.removePrefix("/api/v1/orders/"), "UTF-8")]
                    ?.takeIf { it.account === authed.first } ?: throw Refusal(404, "not_found", "Заказ не найден")
                ok(OrderInfo.serializer(), orderInfo(order))
            }
            path == "/api/v1/password" -> {
                val (a, d) = authed
                if (a.password != field("password")) throw Refusal(403, "bad_password", "Текущий пароль неверен")
                weak(field("newPassword"))
                a.password = field("newPassword")
                // The other devices sign in again.
                a.devices.retainAll { it === d }
                ok(AccountInfo.serializer(), info(a, d))
            }
            path == "/api/v1/logout" -> okBody.also { authed.first.devices.remove(authed.second) }
            method == "DELETE" && path.startsWith("/api/v1/devices/") -> {
                val (a, d) = authed
                val id = URLDecoder.decode(path.removePrefix("/api/v1/devices/"), "UTF-8")
                if (!a.devices.removeIf { it.id == id }) throw Refusal(404, "not_found", "Устройство не найдено")
                ok(AccountInfo.serializer(), info(a, d))
            }
            path == "/api/v1/account/delete" -> {
                if (authed.first.password != field("password")) throw Refusal(403, "bad_password", "Пароль неверен")
                accounts.remove(authed.first)
                okBody
            }
            method == "POST" && path.startsWith("/control/keys/") -> {
                val key = keys[path.removePrefix("/control/keys/")] ?: throw Refusal(404, "not_found", "Ключ не найден")
                query["title"]?.let { key.title = it }
                query["status"]?.let { key.status = it }
                query["announce"]?.let { key.announce = it }
                query["locations"]?.let { key.withLocations = it == "on" }
                Triple(200, TEXT, "${key.title}: ${key.status}, locations ${if (key.withLocations) "on" else "off"}")
            }
            else -> throw Refusal(404, "not_found", "Нет такого адреса")
        }
    }

    private fun document(title: String, status: String, expires: Long, withLocations: Boolean, announce: String) =
        SubscriptionDocument(
            title = title, status = status, expires = expires, support = "$base/support", announce = announce,
            profiles = if (status == "active" && withLocations) locations else emptyList(), service = move,
        )

    /** The account behind the bearer token, and the device it names. */
    private fun session(ex: HttpExchange): Pair<Account, Device> {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        for (a in accounts) a.devices.find { it.token == token }?.let { it.lastSeen = now(); return a to it }
        throw Refusal(401, "unauthorized", "Сессия закончилась. Войдите снова.")
    }

    private fun signIn(account: Account, deviceName: String): AuthResult {
        val device = Device(UUID.randomUUID().toString().take(8), deviceName, secret(), now()).also { account.devices += it }
        return AuthResult(device.token, device.id, account.recoveryKey, info(account, device))
    }

    private fun info(a: Account, current: Device?) = AccountInfo(
        id = a.id, login = a.login, status = status(a.expires), expires = a.expires, plan = a.plan,
        trialAvailable = !a.trialUsed, devices = infos(a, current), deviceLimit = limit(a), support = "$base/support",
        service = move,
    )

    private fun infos(a: Account, current: Device?) = a.devices.map { DeviceInfo(it.id, it.name, it === current, it.lastSeen) }

    private fun orderInfo(o: Order) = OrderInfo(o.id, o.status, "$base/pay/${o.id}", "Оплатите ${o.plan.price} на странице заказа ${o.id}.")

    private fun status(expires: Long) = if (expires > now()) "active" else "expired"

    private fun limit(a: Account) = plans.find { it.id == a.plan?.id }?.devices ?: 2

    private fun weak(password: String) {
        if (password.length < 10) throw Refusal(400, "weak_password", "Пароль короче 10 символов")
    }

    private fun secret() = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val TEXT = "text/plain; charset=utf-8"
        const val HTML = "text/html; charset=utf-8"
    }
}

/**
 * `--port PORT` (default 8470), `--base URL` (the address it names itself by; default its own),
 * `--location NAME=dorvavo://v1/...` (repeatable). Prints a key's invites and serves until killed.
 */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }
    val locations = opts.filter { it[0] == "--location" }.mapIndexed { i, (_, v) ->
        DocProfile("loc${i + 1}", v.substringBefore('='), v.substringAfter('='))
    }
    val port = opts.find { it[0] == "--port" }?.get(1)?.toInt() ?: 8470
    val service = SubscriptionService(port, opts.find { it[0] == "--base" }?.get(1), locations)
    val key = service.addKey("Домашняя подписка")
    println("subscription service on http://127.0.0.1:${service.port}, named ${service.base}")
    println("key: ${service.invite(key)}")
    println("key link: ${service.inviteLink(key)}")
    println("change it: curl -X POST 'http://127.0.0.1:${service.port}/control/keys/${key.token}?status=expired&locations=off&title=…&announce=…'")
}
