/*
 * Turns the core's JSON reply text into a ScriptSettingsPage, so callers get a page object back
 * instead of an exception. A reply that cannot be read yields a page with ok false, and every
 * missing or mistyped field falls back to its default.
 */
package io.dorvavo.desktop.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Страница настроек транспорта, разобранная из JSON-ответа ядра: описание
 * экрана настроек и текущие значения.
 *
 * @property html  HTML-страница настроек.
 * @property params  Поля формы.
 * @property values  Текущие значения полей.
 */
data class ScriptSettingsPage(
    val ok: Boolean,
    val code: String = "",
    val error: String = "",
    val name: String = "",
    val version: String = "",
    val custom: Boolean = false,
    val html: String = "",
    val params: List<ScriptParam> = emptyList(),
    val values: Map<String, String> = emptyMap(),
) {
    companion object {
        fun parse(text: String): ScriptSettingsPage {
            // Both malformed JSON and valid JSON whose top level is not an object end here. They
            // produce ok = false with code "failed".
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return ScriptSettingsPage(ok = false, code = "failed", error = "ядро ответило не JSON")
            // Absent, null or non-primitive "ok" gives false.
            val ok = (obj["ok"] as? JsonPrimitive)?.booleanOrNull == true
            val code = obj.text("code")
            val error = obj.text("error")
            val name = obj.text("name")
            val version = obj.text("version")
            val custom = (obj["custom"] as? JsonPrimitive)?.booleanOrNull == true
            val html = obj.text("html")
            val params = parseScriptParams(obj["params"])
            // A non-object "values" gives an empty map. An entry holding null, an array or an
            // object maps to "".
            val values = (obj["values"] as? JsonObject)
                ?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: "" }
                ?: emptyMap()
            return ScriptSettingsPage(ok, code, error, name, version, custom, html, params, values)
        }

        /**
         * A missing key, JSON null or nested value reads as "".
         */
        private fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

        private val json = Json { ignoreUnknownKeys = true }
    }
}
