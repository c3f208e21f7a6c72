/*
 * Implements the subscription service's JSON-over-HTTP API with `HttpURLConnection`. Each public
 * call goes through `get` or `send` into `request`, which does its blocking work on
 * `Dispatchers.IO`. There it opens the connection via `open`, writes an optional JSON body, reads
 * a size-capped response and decodes it with the supplied serializer. Redirects, error statuses,
 * undecodable bodies and I/O failures all surface as `SubscriptionException`; `failure` and
 * `network` choose the error code and message. When the endpoint has a pin, `open` swaps in
 * `PinnedTrust`, so the certificate check happens inside the TLS handshake.
 */
package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.AccountInfo
import io.dorvavo.desktop.model.AuthResult
import io.dorvavo.desktop.model.DeviceInfo
import io.dorvavo.desktop.model.OrderInfo
import io.dorvavo.desktop.model.Outside
import io.dorvavo.desktop.model.PlansResult
import io.dorvavo.desktop.model.ServiceEndpoint
import io.dorvavo.desktop.model.SubscriptionDocument
import io.dorvavo.desktop.model.SubscriptionException
import io.dorvavo.desktop.model.TransportType
import io.dorvavo.desktop.service.SubscriptionApi
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** REST-клиент dorvavo-service: чистый [HttpURLConnection] с сериализацией
 *  kotlinx.serialization. Ответ с кодом ≥ 400 разбирается в [SubscriptionException] с кодом и
 *  понятным сообщением, сеть/таймаут/TLS — тоже в [SubscriptionException].
 *  Если у сервера задан pin, TLS-соединение принимается только при совпадении SHA-256
 *  сертификата сервера с закреплённым отпечатком; чужой сертификат отклоняется ещё на
 *  рукопожатии, до отправки запроса.
 */
class HttpSubscriptionApi : SubscriptionApi {

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack, and coerceInputValues
     * replaces nulls or unknown enum values with the property defaults where those exist.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }

    /**
     * Decode target for calls whose result is discarded; the body must still be a JSON object
     * (`{}` works since `ok` defaults), and an empty body fails decoding and becomes BAD_RESPONSE.
     */
    @Serializable private class Ok(val ok: Boolean = true)
    /**
     * Every field has a default, so any JSON object decodes; the device list is handed to the
     * exception as its third argument.
     */
    @Serializable private class ErrorBody(val error: String = "", val message: String = "", val devices: List<DeviceInfo> = emptyList())

    private companion object {
        /**
         * Response cap of 1 MiB (1,048,576 bytes), enforced in `request`.
         */
        const val MAX_BYTES = 1_048_576
        /**
         * Sent on every `request` call, together with the linkable transport names from
         * `TRANSPORTS`.
         */
        const val TRANSPORTS_HEADER = "X-DorvaVo-Transports"

        // Транспорты, которые клиент умеет подключать по ссылке, — сообщаются сервису в заголовке.
        val TRANSPORTS = TransportType.entries.filter { it.linkable }.joinToString(",") { it.cliName }
    }

    // ---- публичный API протокола ----

    override suspend fun plans(ep: ServiceEndpoint): PlansResult =
        get(ep, "/api/v1/plans", null, PlansResult.serializer())

    /**
     * Credentials travel only in the JSON body, never in the URL.
     */
    override suspend fun register(ep: ServiceEndpoint, login: String, password: String, deviceName: String): AuthResult =
        send(ep, "POST", "/api/v1/register", null,
            obj("login" to login, "password" to password, "deviceName" to deviceName),
            AuthResult.serializer())

    /**
     * A null replaceDeviceId is sent as an empty string, so the key is always present in the body.
     */
    override suspend fun login(ep: ServiceEndpoint, login: String, password: String, deviceName: String, replaceDeviceId: String?): AuthResult =
        send(ep, "POST", "/api/v1/login", null,
            obj("login" to login, "password" to password, "deviceName" to deviceName,
                "replaceDeviceId" to (replaceDeviceId ?: "")),
            AuthResult.serializer())

    override suspend fun recover(ep: ServiceEndpoint, login: String, recoveryKey: String, newPassword: String, deviceName: String): AuthResult =
        send(ep, "POST", "/api/v1/recover", null,
            obj("login" to login, "recoveryKey" to recoveryKey, "newPassword" to newPassword, "deviceName" to deviceName),
            AuthResult.serializer())

    override suspend fun account(ep: ServiceEndpoint, token: String): AccountInfo =
        get(ep, "/api/v1/account", token, AccountInfo.serializer())

    override suspend fun document(ep: ServiceEndpoint, token: String): SubscriptionDocument =
        get(ep, "/api/v1/subscription", token, SubscriptionDocument.serializer())

    /**
     * Uses the caller's full URL instead of `ep.base` and sends no token, but `ep` still decides
     * whether pinning applies.
     */
    override suspend fun keyDocument(ep: ServiceEndpoint, url: String): SubscriptionDocument =
        request(ep, url, "GET", null, null, SubscriptionDocument.serializer())

    override suspend fun startTrial(ep: ServiceEndpoint, token: String): AccountInfo =
        send(ep, "POST", "/api/v1/trial", token, null, AccountInfo.serializer())

    override suspend fun checkout(ep: ServiceEndpoint, token: String, planId: String): OrderInfo =
        send(ep, "POST", "/api/v1/checkout", token, obj("planId" to planId), OrderInfo.serializer())

    override suspend fun order(ep: ServiceEndpoint, token: String, orderId: String): OrderInfo =
        get(ep, "/api/v1/orders/${enc(orderId)}", token, OrderInfo.serializer())

    override suspend fun changePassword(ep: ServiceEndpoint, token: String, password: String, newPassword: String): AccountInfo =
        send(ep, "POST", "/api/v1/password", token,
            obj("password" to password, "newPassword" to newPassword), AccountInfo.serializer())

    /**
     * The decoded `Ok` is dropped; the call only fails on a transport error, a non-2xx status or a
     * non-JSON body.
     */
    override suspend fun logout(ep: ServiceEndpoint, token: String) {
        send(ep, "POST", "/api/v1/logout", token, null, Ok.serializer())
    }

    override suspend fun removeDevice(ep: ServiceEndpoint, token: String, deviceId: String): AccountInfo =
        send(ep, "DELETE", "/api/v1/devices/${enc(deviceId)}", token, null, AccountInfo.serializer())

    override suspend fun deleteAccount(ep: ServiceEndpoint, token: String, password: String) {
        send(ep, "POST", "/api/v1/account/delete", token,
            obj("password" to password), Ok.serializer())
    }

    /**
     * Status-only probe: it sends no Accept or transports header and never reads the body.
     */
    override suspend fun health(ep: ServiceEndpoint) {
        withContext(Dispatchers.IO) {
            val conn = try { open(ep, ep.base + "/healthz") } catch (e: IOException) { throw network(e) }
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.instanceFollowRedirects = false
                val code = conn.responseCode
                // Only 200 passes, so 204, any 3xx or any error status all raise BAD_RESPONSE.
                if (code != 200) throw SubscriptionException(SubscriptionException.BAD_RESPONSE, "Сервис ответил ошибкой $code")
            } catch (e: IOException) { throw network(e) } finally { conn.disconnect() }
        }
    }

    // ---- транспорт ----

    private fun obj(vararg pairs: Pair<String, String>): JsonObject =
        JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

    /**
     * Form-style encoding turns `/` into %2F, so an id cannot add path segments to the URL.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private suspend fun <T> get(ep: ServiceEndpoint, path: String, token: String?, ser: KSerializer<T>): T =
        send(ep, "GET", path, token, null, ser)

    private suspend fun <T> send(ep: ServiceEndpoint, method: String, path: String, token: String?, body: JsonObject?, ser: KSerializer<T>): T =
        request(ep, ep.base + path, method, token, body, ser)

    private suspend fun <T> request(ep: ServiceEndpoint, url: String, method: String, token: String?, body: JsonObject?, ser: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            // Failures while opening, such as a malformed URL, are mapped like any other I/O
            // error.
            val conn = try { open(ep, url) } catch (e: IOException) { throw network(e) }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                // With redirects disabled, a 3xx status reaches the check below rather than being
                // followed.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty(TRANSPORTS_HEADER, TRANSPORTS)
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // doOutput has to be set before `outputStream` is requested, and the body must
                    // be written before `responseCode`, which finishes sending the request.
                    conn.outputStream.use { it.write(json.encodeToString(JsonObject.serializer(), body).toByteArray(Charsets.UTF_8)) }
                }
                // Reading the status blocks until headers arrive, bounded by the 10 s connect and
                // 20 s read timeouts.
                val code = conn.responseCode
                // Тело ошибки приходит в errorStream; потока может не быть вовсе — тогда тело пустое.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                // readNBytes(MAX_BYTES + 1) reads at most 1,048,577 bytes; getting all of them
                // proves the body is over the cap, while exactly 1,048,576 bytes still passes.
                val text = stream?.use { s ->
                    val bytes = s.readNBytes(MAX_BYTES + 1)
                    if (bytes.size > MAX_BYTES) throw SubscriptionException(SubscriptionException.BAD_RESPONSE, "Ответ сервиса слишком большой")
                    bytes.toString(Charsets.UTF_8)
                } ?: ""
                // followRedirects(false): 3xx — не наш сервис (редирект подменил бы запрос/Bearer).
                if (code in 300..399)
                    throw SubscriptionException(SubscriptionException.BAD_RESPONSE, "Сервис перенаправляет запрос: проверьте адрес")
                // Error bodies go through `failure`, so the service's own error code and message
                // win over the generic ones.
                if (code >= 400) throw failure(code, text)
                // Any decoding failure becomes one BAD_RESPONSE message, including an empty body
                // on a 2xx status.
                try { json.decodeFromString(ser, text) }
                catch (_: Exception) { throw SubscriptionException(SubscriptionException.BAD_RESPONSE, "Сервис ответил непонятно. Обновите приложение или обратитесь в поддержку.") }
            } catch (e: IOException) {
                // Timeouts, refused connections and TLS failures, pin mismatch included, all pass
                // through `network`.
                throw network(e)
            } finally {
                // Runs on every path, so each call uses its own connection and releases it.
                conn.disconnect()
            }
        }

    /**
     * Example: 404 with an empty body gives error "not_found" with the default message; 500 with
     * {"error":"x"} gives "x" with message "Сервис ответил ошибкой 500".
     */
    private fun failure(code: Int, text: String): SubscriptionException {
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
        val error = err?.error?.takeIf { it.isNotEmpty() } ?: if (code == 404) "not_found" else "http_$code"
        val message = err?.message?.takeIf { it.isNotEmpty() } ?: "Сервис ответил ошибкой $code"
        return SubscriptionException(error, message, err?.devices ?: emptyList())
    }

    private fun network(e: IOException): SubscriptionException {
        // TLS pin-mismatch — наш PinnedTrust бросает PinMismatch; он приходит завёрнутым
        // в SSLException, поэтому распаковываем cause-цепочку: если внутри PinMismatch —
        // говорим «не наш сервис», а не уводим в проверку сети.
        var c: Throwable? = e
        // Walks the cause chain and stops at the first `PinMismatch`, so a wrong certificate is
        // reported as BAD_PIN whatever exception wraps it.
        while (c != null) { if (c is PinMismatch) return SubscriptionException(SubscriptionException.BAD_PIN, "Не удалось убедиться, что это ваш сервис: сертификат не совпал. Логин и пароль не отправлены."); c = c.cause }
        // Any other TLS failure is kept apart from plain connectivity problems in the message, but
        // both get the NETWORK code.
        val msg = if (e is SSLException) "Не удалось установить защищённое соединение" else "Сервис не отвечает. Проверьте сеть."
        return SubscriptionException(SubscriptionException.NETWORK, msg)
    }

    private fun open(ep: ServiceEndpoint, url: String): HttpURLConnection {
        // The URL string passes through `Outside.url` before the connection is opened.
        val conn = URL(Outside.url(url)).openConnection() as HttpURLConnection
        // Pinning applies only to HTTPS connections with a non-empty pin; otherwise the connection
        // keeps its default trust and hostname checks.
        if (conn is HttpsURLConnection && ep.pin.isNotEmpty()) {
            // A fresh context for each connection, with no key managers (no client certificate)
            // and the default random source.
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(PinnedTrust(ep.pin)), null)
            conn.sslSocketFactory = ctx.socketFactory
            // Подлинность сервера задаёт закреплённый отпечаток сертификата, а не имя хоста.
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        return conn
    }

    /** Маркер «сертификат не наш pin» — пробрасывается из TLS-рукопожатия как cause ошибки соединения. */
    private class PinMismatch : CertificateException("the server's certificate is not the pinned one")

    /** X509TrustManager для закреплённого отпечатка: считает SHA-256 первого сертификата,
     *  который показал сервер, и принимает соединение только при совпадении с pin-ом.
     */
    private class PinnedTrust(pin: String) : X509TrustManager {
        /**
         * Lowercasing lets a pin written in uppercase hex match the lowercase digest string built
         * below.
         */
        private val want = pin.lowercase()
        /**
         * Client-side checks are never expected here, so this always throws.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("no client certificates")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // A missing or empty chain counts as a mismatch, so it is reported as BAD_PIN instead
            // of a generic TLS error.
            val cert = chain?.firstOrNull() ?: throw PinMismatch()
            // Only the leaf certificate's DER encoding is hashed, so replacing the server
            // certificate also requires a new pin.
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            // fingerprint как hex-строку + MessageDigest.isEqual — постоянное время: не даём сравнению становиться оракулом тайминга
            val have = digest.joinToString("") { "%02x".format(it) }.toByteArray()
            val pinBytes = want.toByteArray()
            // isEqual also returns false when the lengths differ, so a truncated pin never
            // matches.
            if (!MessageDigest.isEqual(have, pinBytes)) throw PinMismatch()
        }
        /**
         * No issuers are advertised; acceptance depends only on the fingerprint.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
