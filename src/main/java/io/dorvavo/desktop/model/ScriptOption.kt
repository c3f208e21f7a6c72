package io.dorvavo.desktop.model

import kotlinx.serialization.Serializable

/**
 * 脚本的一个预设选项。
 *
 * [value] 为选项值；[label] 为可读显示名，可省略。
 */
@Serializable
data class ScriptOption(
    val value: String,
    val label: String = "",
) {
    /** 显示名：label 为空白时退回 value。 */
    val shown: String get() = label.ifBlank { value }
}
