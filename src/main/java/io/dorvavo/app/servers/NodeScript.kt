package io.dorvavo.app.servers

/** Скрипт ноды: идентификатор, значение и настройки. */
data class NodeScript(
    val id: String,
    val value: String = "",
    val settings: Map<String, String> = emptyMap(),
)
