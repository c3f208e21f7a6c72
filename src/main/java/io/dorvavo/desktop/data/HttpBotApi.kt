package io.dorvavo.desktop.data

import io.dorvavo.desktop.model.BotException
import io.dorvavo.desktop.service.BotConnection
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client of the bot backend at [io.dorvavo.desktop.model.DorvaVoBot.API]. A refused call (status
 * ≥ 400) becomes a [BotException] through the refusal of its operation: the body's
 * `{"error", "message"}` when it has them, else a code and text from the status.
 */
class HttpBotApi {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable private class ErrorBody(val error: String = "", val message: String = "")

    /** The connection behind a connect token; [BotException.notFound] when the bot no longer serves it. */
    suspend fun resolve(connectToken: String): BotConnection = throw NotImplementedError(ISSUE)

    /** Listing, adding, checking and deleting a place's documents, and connecting the place. */
    internal fun documentRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(400 to "Эта ссылка на документ не подходит", 404 to "Документ или место не найдено"))

    internal fun invoiceRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(400 to "Этот тариф или способ оплаты сейчас недоступен", 409 to "Счёт уже выставлен: проверьте оплату"))

    internal fun plansRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(404 to "Тарифов сейчас нет"))

    /** Starting or stopping a place. */
    internal fun slotRefusal(status: Int, body: String): BotException =
        refusal(status, body, mapOf(404 to "Место не найдено", 409 to "Место сейчас нельзя запустить или остановить"))

    private fun refusal(status: Int, body: String, texts: Map<Int, String>): BotException {
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body) }.getOrNull()
        val code = err?.error?.ifBlank { null } ?: when {
            status == 401 || status == 403 -> "unauthorized"
            status == 404 -> "not_found"
            status == 429 -> "rate_limited"
            status >= 500 -> "unavailable"
            else -> "http_$status"
        }
        val message = err?.message?.ifBlank { null } ?: texts[status] ?: when (code) {
            "unauthorized" -> "Сессия аккаунта закончилась: войдите снова"
            "rate_limited" -> "Слишком много запросов: попробуйте через минуту"
            "unavailable" -> "Бот временно недоступен: попробуйте позже"
            else -> "Бот отказал (код $status)"
        }
        return BotException(code, message)
    }

    private companion object {
        const val ISSUE = "The DorvaVo account: sign in, summary, places and documents, connections, plans and payment"
    }
}
