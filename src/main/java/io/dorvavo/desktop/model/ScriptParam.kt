package io.dorvavo.desktop.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One setting a script declares: its [key], a readable [label] and preset [options]. */
data class ScriptParam(
    val key: String,
    val label: String = "",
    val options: List<ScriptOption> = emptyList(),
)

/**
 * Reads the core's `params` array: `{"key", "label", "options": [{"value", "label"} | "value"]}`.
 * Never throws: anything that is not an array gives an empty list, entries without a key and options
 * without a value are skipped.
 */
fun parseScriptParams(element: JsonElement?): List<ScriptParam> =
    (element as? JsonArray).orEmpty().mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        /**
         * The return leaves only this entry. A key that is missing, JSON null or empty drops it.
         */
        val key = obj.text("key").ifEmpty { return@mapNotNull null }
        /**
         * Options may be objects or bare strings; either form with an empty value is skipped.
         */
        val options = (obj["options"] as? JsonArray).orEmpty().mapNotNull { option ->
            when (option) {
                is JsonObject -> option.text("value").ifEmpty { null }?.let { ScriptOption(it, option.text("label")) }
                is JsonPrimitive -> option.contentOrNull?.ifEmpty { null }?.let { ScriptOption(it) }
                else -> null
            }
        }
        ScriptParam(key, obj.text("label"), options)
    }

/**
 * Missing, non-primitive or JSON null gives "". Numbers and booleans give their text.
 */
private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
