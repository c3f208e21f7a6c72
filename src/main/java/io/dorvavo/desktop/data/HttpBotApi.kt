package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotDocument
import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.model.BotInvoice
import io.dorvavo.desktop.model.BotPaymentMethod
import io.dorvavo.desktop.model.BotPlan
import io.dorvavo.desktop.model.BotSession
import io.dorvavo.desktop.model.BotSessionItem
import io.dorvavo.desktop.model.BotSlot
import io.dorvavo.desktop.model.BotSubscription
import io.dorvavo.desktop.model.DorvaVoBot
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.service.BotConnection
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Client of the bot backend at [io.dorvavo.desktop.model.DorvaVoBot.API]. A refused call (status
 * ≥ 400) becomes a [BotException] through the refusal of its operation: the body's
 * `{"error", "message"}` when it has them, else a code and text from the status. Calls carry the
 * session's token as `Authorization: Bearer`.
 */
class HttpBotApi {
    /**
     * Unknown fields in answers are skipped, so extra fields from the bot do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * Both fields default to empty, so a body with one of them still decodes. Blank values fall
     * back to the status-based ones in refusal.
     */
    @Serializable private class ErrorBody(val error: String = "", val message: String = "")

    /** The account as the bot sees it: its subscription, its connections and its places. */
    @Serializable
    class Account(
        val subscription: BotSubscription? = null,
        val connections: List<BotSessionItem> = emptyList(),
        val slots: List<BotSlot> = emptyList(),
    )

    /** The connection behind a connect token; [BotException.notFound] when the bot no longer serves it. */
    suspend fun resolve(connectToken: String): BotConnection =
        json.decodeFromString(send("GET", "/v1/connections/$connectToken", null, null, ::plain))

    /** Trades the sign-in code and its PKCE verifier for a session; the bot redeems them at the identity provider. */
    suspend fun session(code: String, verifier: String, redirectUri: String): BotSession = json.decodeFromString(
        send("POST", "/v1/session", null, buildJsonObject {
            put("code", code); put("verifier", verifier); put("redirectUri", redirectUri)
        }.toString(), ::plain),
    )

    suspend fun endSession(token: String) {
        send("DELETE", "/v1/session", token, null, ::plain)
    }

    suspend fun account(token: String): Account = json.decodeFromString(send("GET", "/v1/account", token, null, ::plain))

    /** Starts ([action] "start") or stops ("stop") a place. */
    suspend fun slotAction(token: String, slotId: String, action: String) {
        send("POST", "/v1/slots/$slotId/$action", token, null, SlotActionRefusal(this))
    }

    suspend fun documents(token: String, slotId: String): List<BotDocument> =
        json.decodeFromString(send("GET", "/v1/slots/$slotId/documents", token, null, DocumentsRefusal(this)))

    suspend fun addDocument(token: String, slotId: String, url: String): BotDocument = json.decodeFromString(
        send("POST", "/v1/slots/$slotId/documents", token, buildJsonObject { put("url", url) }.toString(), AddDocumentRefusal(this)),
    )

    suspend fun checkDocument(token: String, slotId: String, documentId: String): BotDocument = json.decodeFromString(
        send("POST", "/v1/slots/$slotId/documents/$documentId/check", token, null, CheckDocumentRefusal(this)),
    )

    suspend fun deleteDocument(token: String, slotId: String, documentId: String) {
        send("DELETE", "/v1/slots/$slotId/documents/$documentId", token, null, DeleteDocumentRefusal(this))
    }

    suspend fun connectSlot(token: String, slotId: String, documentIds: List<String>) {
        val body = buildJsonObject { putJsonArray("documentIds") { documentIds.forEach { add(it) } } }
        send("POST", "/v1/slots/$slotId/connect", token, body.toString(), ConnectSlotRefusal(this))
    }

    suspend fun plans(token: String): List<BotPlan> = json.decodeFromString(send("GET", "/v1/plans", token, null, PlansRefusal(this)))

    suspend fun paymentMethods(token: String): List<BotPaymentMethod> =
        json.decodeFromString(send("GET", "/v1/payment-methods", token, null, ::plain))

    /** Issues an invoice; the bot answers a repeated [key] with the invoice it issued for it. */
    suspend fun createInvoice(token: String, termCode: String, gateway: String, key: String): BotInvoice {
        val body = buildJsonObject { put("termCode", termCode); put("gateway", gateway) }.toString()
        return json.decodeFromString(send("POST", "/v1/invoices", token, body, CreateInvoiceRefusal(this), key))
    }

    suspend fun invoice(token: String, invoiceId: String): BotInvoice =
        json.decodeFromString(send("GET", "/v1/invoices/$invoiceId", token, null, ::plain))

    private suspend fun send(
        method: String,
        path: String,
        token: String?,
        body: String?,
        refused: (Int, String) -> BotException,
        key: String? = null,
    ): String {
        // The path is appended after Outside.url rewrites the base, so Outside sees only
        // DorvaVoBot.API.
        val request = HttpRequest.newBuilder(URI(Outside.url(DorvaVoBot.API) + path))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        // Content-Type is sent only with a body.
        if (body != null) request.header("Content-Type", "application/json; charset=utf-8")
        token?.let { request.header("Authorization", "Bearer $it") }
        key?.let { request.header("Idempotency-Key", it) }
        // Only an IOException becomes the "network" refusal, with one fixed message whatever the
        // cause.
        val response = try {
            http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: IOException) {
            throw BotException("network", "Нет связи с DorvaVo: проверьте интернет")
        }
        // Statuses below 400, including 3xx, return the body unchanged.
        if (response.statusCode() >= 400) throw refused(response.statusCode(), response.body())
        return response.body()
    }

    /** Operations without texts of their own. */
    private fun plain(status: Int, body: String): BotException = refusal(status, body, emptyMap())

    /** Listing, adding, checking and deleting a place's documents, and connecting the place. */
    internal fun documentRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(400 to "Эта ссылка на документ не подходит", 404 to "Документ или место не найдено"))

    /**
     * This is used through CreateInvoiceRefusal. A 409 means an invoice already exists.
     */
    internal fun invoiceRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(400 to "Этот тариф или способ оплаты сейчас недоступен", 409 to "Счёт уже выставлен: проверьте оплату"))

    internal fun plansRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(404 to "Тарифов сейчас нет"))

    /** Starting or stopping a place. */
    internal fun slotRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(404 to "Место не найдено", 409 to "Место сейчас нельзя запустить или остановить"))

    /**
     * The code comes from the body's non-blank error, else from the status. The message comes from
     * the body's non-blank message, else the operation's text for the status, else a text chosen
     * by code.
     */
    private fun refusal(status: Int, body: String, texts: Map<Int, String>): BotException {
        // A body that is not a JSON object leaves err null, so only the status counts.
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body) }.getOrNull()
        // Both 401 and 403 count as "unauthorized"; other 4xx, such as 400, give "http_400".
        val code = err?.error?.ifBlank { null } ?: when {
            status == 401 || status == 403 -> "unauthorized"
            status == 404 -> "not_found"
            status == 429 -> "rate_limited"
            status >= 500 -> "unavailable"
            else -> "http_$status"
        }
        // A 404 with body "{}" on a documents call gives "not_found" with the documents text for
        // 404. On a plain call it gives "Бот отказал (код 404)".
        val message = err?.message?.ifBlank { null } ?: texts[status] ?: when (code) {
            "unauthorized" -> "Сессия аккаунта закончилась: войдите снова"
            "rate_limited" -> "Слишком много запросов: попробуйте через минуту"
            "unavailable" -> "Бот временно недоступен: попробуйте позже"
            else -> "Бот отказал (код $status)"
        }
        return BotException(code, message)
    }
}
