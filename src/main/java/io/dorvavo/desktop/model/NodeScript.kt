package io.dorvavo.desktop.model

/** Скрипт ноды: идентификатор, значение и настройки. */
data class NodeScript(
    val id: String,
    val value: String = "",
    val settings: Map<String, String> = emptyMap(),
)
