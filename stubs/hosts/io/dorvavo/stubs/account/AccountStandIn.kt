// Stands in for the DorvaVo account service (the bot backend at DorvaVoBot.API), its identity provider
// (DorvaVoId.ISSUER: the sign-in page and the code exchange) and the payment gateway's page, on 127.0.0.1.
// The identity provider and the account service share one http port; the payment page is https on another.
// Billing answers unpaid: only a test's own call to pay() marks an invoice paid.
package io.dorvavo.stubs.account

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotInvoice
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPlan
import io.dorvavo.desktop.model.BotSession
import io.dorvavo.desktop.model.BotSessionItem
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.model.BotSubscription
import io.dorvavo.desktop.model.ShareConfig
import io.dorvavo.desktop.model.ShareLinkCodec
import io.dorvavo.desktop.model.ShareTransport
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** The account of the one user the identity provider signs in; it starts with one place on the user's own documents. */
class AccountStandIn(private val clientId: String, private val exit: String = "127.0.0.1:8443") {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val payServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The identity provider and the account service. */
    val url get() = "http://127.0.0.1:${server.address.port}"
    val payUrl get() = "https://127.0.0.1:${payServer.address.port}"

    private val format = Json { encodeDefaults = true }
    private val codec = ShareLinkCodec()

    private class Grant(val challenge: String, val redirectUri: String)
    private class Place(val id: String, val no: Int, val plan: BotPlan, val expiresAt: Long) {
        var state = if (plan.id == OWN) "free" else "running"
        var token = if (plan.id == OWN) "" else newToken()
        val documents = mutableListOf<BotDocument>()
    }
    private class Invoice(val id: String, val plan: BotPlan, val expiresAt: Long) {
        var status = "pending"
    }

    private val plans = listOf(
        BotPlan("month", "Месяц", 30, 0, "Место с готовым подключением", 29900),
        BotPlan(OWN, "Свои документы", 30, 0, "Место на ваших документах: Яндекс Диск, Облако Mail.ru, Телемост", 14900),
    )
    private val methods = listOf(BotPaymentMethod("card", "Банковская карта"), BotPaymentMethod("sbp", "СБП"))
    private val codes = mutableMapOf<String, Grant>()
    private val accessTokens = mutableSetOf<String>()
    private val sessions = mutableSetOf<String>()
    private val places = mutableListOf(Place("p1", 1, plans[1], now() + 30 * DAY))
    private val invoices = mutableMapOf<String, Invoice>()
    private val keys = mutableMapOf<String, String>()

    fun start(): AccountStandIn {
        server.createContext("/") { x -> answer(x) { route(x) } }
        server.executor = Executors.newCachedThreadPool()
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val tls = HandshakeCertificates.Builder().heldCertificate(held).build()
        payServer.httpsConfigurator = HttpsConfigurator(tls.sslContext())
        payServer.createContext("/pay/") { x -> answer(x) { synchronized(this) { payPage(x.requestURI.path.removePrefix("/pay/")) } } }
        server.start()
        payServer.start()
        return this
    }

    fun stop() {
        server.stop(0)
        payServer.stop(0)
    }

    /** The payment arrived: the test's own call, never an answer to the program. */
    @Synchronized
    fun pay(invoiceId: String) {
        val invoice = invoices.getValue(invoiceId)
        invoice.status = "paid"
        places += Place("p${places.size + 1}", places.size + 1, invoice.plan, now() + invoice.plan.durationDays * DAY)
    }

    private class Answer(val status: Int, val body: String, val type: String = "application/json; charset=utf-8", val location: String? = null)

    private fun answer(x: HttpExchange, handle: () -> Answer) {
        val a = try {
            handle()
        } catch (e: Refused) {
            Answer(e.status, buildJsonObject { put("error", e.code); put("message", e.message) }.toString())
        }
        a.location?.let { x.responseHeaders.add("Location", it) }
        x.responseHeaders.add("Content-Type", a.type)
        val bytes = a.body.toByteArray()
        x.sendResponseHeaders(a.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private class Refused(val status: Int, val code: String, override val message: String) : Exception(message)

    private fun route(x: HttpExchange): Answer {
        val path = x.requestURI.path
        val parts = path.trim('/').split('/')
        val method = x.requestMethod
        val body = x.requestBody.readBytes().decodeToString()
        // Redeeming the code calls this very server, so it runs outside the lock.
        if (method == "POST" && path == "/v1/session") return session(body)
        return synchronized(this) { routeLocked(x, path, parts, method, body) }
    }

    private fun routeLocked(x: HttpExchange, path: String, parts: List<String>, method: String, body: String): Answer {
        if (path.startsWith("/realms/") && path.endsWith("/protocol/openid-connect/auth")) return authorize(query(x.requestURI.rawQuery))
        if (path.startsWith("/realms/") && path.endsWith("/protocol/openid-connect/token")) return token(query(body))
        if (method == "GET" && parts.size == 3 && parts[1] == "connections") return connection(parts[2])
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer !in sessions) throw Refused(401, "unauthorized", "Сессия закончилась: войдите снова")
        return when {
            path == "/v1/session" && method == "DELETE" -> ok { sessions.remove(bearer) }
            path == "/v1/account" -> json(account())
            path == "/v1/plans" -> json(plans)
            path == "/v1/payment-methods" -> json(methods)
            path == "/v1/invoices" && method == "POST" -> json(invoice(body, x.requestHeaders.getFirst("Idempotency-Key")))
            parts.size == 3 && parts[1] == "invoices" -> json(shown(invoices[parts[2]] ?: throw Refused(404, "not_found", "Счёт не найден")))
            parts.size >= 3 && parts[1] == "slots" -> slot(place(parts[2]), parts.drop(3), method, body)
            else -> throw Refused(404, "not_found", "Нет такого вызова")
        }
    }

    // --- identity provider ---

    private fun authorize(q: Map<String, String>): Answer {
        val redirect = q["redirect_uri"].orEmpty()
        // Any non-empty redirect_uri is accepted here. A real OAuth 2.0 provider redirects only to
        // URIs registered for the client, and shows an error page for others.
        if (q["client_id"] != clientId || redirect.isEmpty()) return Answer(400, "<p>Неизвестный клиент входа</p>", HTML)
        val back = if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty()) {
            "error=invalid_request"
        } else {
            val code = newToken()
            codes[code] = Grant(q.getValue("code_challenge"), redirect)
            "code=$code"
        }
        return Answer(302, "", HTML, "$redirect?$back&state=${enc(q["state"].orEmpty())}")
    }

    private fun token(form: Map<String, String>): Answer {
        val grant = codes.remove(form["code"].orEmpty())
        if (form["grant_type"] != "authorization_code" || form["client_id"] != clientId || grant == null ||
            grant.redirectUri != form["redirect_uri"] || s256(form["code_verifier"].orEmpty()) != grant.challenge
        ) {
            return Answer(400, """{"error":"invalid_grant"}""")
        }
        val access = newToken()
        accessTokens += access
        val claims = buildJsonObject { put("sub", USER_ID.toString()); put("email", EMAIL) }.toString()
        // The id token has an empty signature part, unlike an OpenID Connect provider's id token,
        // which is a signed JWT. Only the claims part is read back, and it is never verified.
        val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + "."
        return json(buildJsonObject { put("access_token", access); put("token_type", "Bearer"); put("expires_in", 300); put("id_token", idToken) })
    }

    // --- account service ---

    /** Redeems the sign-in code at the identity provider, as the real service does, and opens a session. */
    private fun session(body: String): Answer {
        val b = Json.parseToJsonElement(body).jsonObject
        fun field(name: String) = b[name]?.jsonPrimitive?.content.orEmpty()
        val form = mapOf(
            "grant_type" to "authorization_code", "code" to field("code"), "code_verifier" to field("verifier"),
            "redirect_uri" to field("redirectUri"), "client_id" to clientId,
        ).entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val reply = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("$url/realms/vendor/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (reply.statusCode() != 200) throw Refused(400, "invalid_grant", "Вход не подтвердился: начните его заново")
        val claims = Json.parseToJsonElement(
            Base64.getUrlDecoder().decode(Json.parseToJsonElement(reply.body()).jsonObject["id_token"]!!.jsonPrimitive.content.split('.')[1]).decodeToString(),
        ).jsonObject
        val token = newToken()
        synchronized(this) { sessions += token }
        return json(BotSession(token, claims["sub"]!!.jsonPrimitive.content.toLong(), claims["email"]!!.jsonPrimitive.content, now() / 1000 + 30 * DAY / 1000))
    }

    @Serializable private class AccountBody(val subscription: BotSubscription, val connections: List<BotSessionItem>, val slots: List<BotSlot>)

    private fun account(): AccountBody {
        val live = places.filter { it.expiresAt > now() }
        val subscription = BotSubscription(
            isActive = live.isNotEmpty(),
            expiresAt = live.minOfOrNull { it.expiresAt / 1000 } ?: 0,
            maxSessions = places.size,
            planName = places.last().plan.name,
        )
        val connections = places.filter { it.token.isNotEmpty() }.map { BotSessionItem(it.id, it.state, it.token) }
        return AccountBody(subscription, connections, places.map(::slotOf))
    }

    private fun slotOf(p: Place) = BotSlot(
        id = p.id, connectionNo = p.no, planName = p.plan.name, state = p.state, manual = p.plan.id == OWN,
        needsSetup = p.plan.id == OWN && p.token.isEmpty(), expiresAt = p.expiresAt / 1000, connectToken = p.token,
        canStart = p.state == "paused", canStop = p.state == "running",
    )

    private fun connection(token: String): Answer {
        val p = places.firstOrNull { it.token == token && it.token.isNotEmpty() }
            ?: throw Refused(404, "not_found", "Бот больше не обслуживает это подключение")
        val name = "DorvaVo #${p.no}"
        val link = codec.encode(ShareConfig(name, listOf(ShareTransport("direct", exit)), secret = p.id + "-" + token.take(8)))
        return json(buildJsonObject { put("name", name); put("link", link) })
    }

    private fun place(id: String) = places.firstOrNull { it.id == id } ?: throw Refused(404, "not_found", "Место не найдено")

    private fun slot(p: Place, rest: List<String>, method: String, body: String): Answer = when {
        rest == listOf("start") -> ok {
            if (p.plan.id == OWN && p.documents.isEmpty()) throw Refused(409, "needs_setup", "Сначала добавьте документ: место работает на ваших документах")
            if (p.state != "paused") throw Refused(409, "not_stopped", "Место не остановлено")
            p.state = "running"
        }
        rest == listOf("stop") -> ok {
            if (p.state != "running") throw Refused(409, "not_running", "Место не запущено")
            p.state = "paused"
        }
        rest == listOf("documents") && method == "GET" -> json(p.documents)
        rest == listOf("documents") && method == "POST" -> json(addDocument(p, Json.parseToJsonElement(body).jsonObject["url"]?.jsonPrimitive?.content.orEmpty()))
        rest.size == 3 && rest[0] == "documents" && rest[2] == "check" -> {
            val i = p.documents.indexOfFirst { it.id == rest[1] }.takeIf { it >= 0 } ?: throw Refused(404, "not_found", "Документ не найден")
            val d = p.documents[i]
            p.documents[i] = d.copy(status = if (URI(d.label).path.trim('/').isNotEmpty()) "ok" else "Ссылка ведёт не на документ")
            json(p.documents[i])
        }
        rest.size == 2 && rest[0] == "documents" && method == "DELETE" -> ok {
            if (!p.documents.removeIf { it.id == rest[1] }) throw Refused(404, "not_found", "Документ не найден")
        }
        rest == listOf("connect") -> ok {
            val ids = Json.parseToJsonElement(body).jsonObject["documentIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            if (p.plan.id != OWN || ids.isEmpty() || ids.any { id -> p.documents.none { it.id == id } }) {
                throw Refused(400, "bad_documents", "Подключить можно только место на своих документах, с его документами")
            }
            p.state = "running"
            if (p.token.isEmpty()) p.token = newToken()
        }
        else -> throw Refused(404, "not_found", "Нет такого вызова")
    }

    private fun addDocument(p: Place, url: String): BotDocument {
        val host = runCatching { URI(url).takeIf { it.scheme == "https" }?.host }.getOrNull()
        val kind = KINDS[host] ?: throw Refused(400, "bad_link", "Подходят ссылки на Яндекс Диск, Облако Mail.ru и Телемост")
        if (p.documents.any { it.kind == kind }) throw Refused(409, "same_kind", "Документ этого вида у места уже есть")
        if (p.documents.size >= 5) throw Refused(409, "too_many", "Не больше пяти документов")
        return BotDocument("d" + UUID.randomUUID().toString().take(8), kind, url, "unknown").also { p.documents += it }
    }

    private fun invoice(body: String, key: String?): BotInvoice {
        keys[key]?.let { return shown(invoices.getValue(it)) }
        val b = Json.parseToJsonElement(body).jsonObject
        val plan = plans.firstOrNull { it.id == b["termCode"]?.jsonPrimitive?.content }
        if (plan == null || methods.none { it.id == b["gateway"]?.jsonPrimitive?.content }) {
            throw Refused(400, "bad_term", "Такого тарифа или способа оплаты нет")
        }
        val invoice = Invoice("i" + (invoices.size + 1), plan, now() + 60 * 60 * 1000L)
        invoices[invoice.id] = invoice
        key?.let { keys[it] = invoice.id }
        return shown(invoice)
    }

    private fun shown(i: Invoice): BotInvoice = BotInvoice(
        id = i.id,
        status = if (i.status == "pending" && now() > i.expiresAt) "expired" else i.status,
        amountText = i.plan.priceText,
        expiresAt = i.expiresAt / 1000,
        payUrl = "$payUrl/pay/${i.id}",
    )

    private fun payPage(id: String): Answer {
        val i = invoices[id] ?: return Answer(404, "<p>Счёт не найден</p>", HTML)
        val state = if (shown(i).paid) "оплачен" else "ждёт оплаты"
        return Answer(200, "<h1>Счёт ${i.id}: ${i.plan.name}, ${i.plan.priceText}</h1><p>Счёт $state. Это страница-заглушка: деньги здесь не принимаются.</p>", HTML)
    }

    private inline fun <reified T> json(value: T) = Answer(200, format.encodeToString(value))
    private fun ok(action: () -> Unit): Answer = action().let { Answer(200, "{}") }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private companion object {
        const val OWN = "own"
        const val DAY = 86_400_000L
        const val USER_ID = 10_000_000_000_000_001L
        const val EMAIL = "user@example.org"
        const val HTML = "text/html; charset=utf-8"
        val KINDS = mapOf("disk.yandex.ru" to "yandex", "yadi.sk" to "yandex", "cloud.mail.ru" to "mailru", "telemost.yandex.ru" to "telemost")
        fun now() = System.currentTimeMillis()
        fun newToken() = UUID.randomUUID().toString().replace("-", "")
    }
}

/** `--client ID` (the client id the program is given), `--exit HOST:PORT` (where its connections lead). */
fun main(args: Array<String>) {
    fun arg(name: String) = args.toList().zipWithNext().firstOrNull { it.first == name }?.second
    val standIn = AccountStandIn(arg("--client") ?: "dorvavo-desktop", arg("--exit") ?: "127.0.0.1:8443").start()
    println("Account service and identity provider: ${standIn.url}; payment pages: ${standIn.payUrl}")
    println("Program: -Ddorvavo.signin.client=${arg("--client") ?: "dorvavo-desktop"} -Ddorvavo.outside.api.vendor.example=${standIn.url} -Ddorvavo.outside.id.vendor.example=${standIn.url}")
    Thread.currentThread().join()
}
