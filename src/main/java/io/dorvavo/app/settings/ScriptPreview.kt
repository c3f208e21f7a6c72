package io.dorvavo.app.settings

/** Данные предпросмотра скрипта. */
private data class ScriptPreview(
    val name: String,
    val version: String,
    val fingerprint: String,
    val official: Boolean,
    val valid: Boolean,
    val params: Int,
)
