/*
 * Lists three edit modes; each constant carries its own label string.
 */
package io.dorvavo.app.profiles

internal enum class EditMode(val label: String) {
    Classic("Обычный"),
    Session("Session"),
    Stream("Без сервера")
}
