/*
 * Journal filter modes, each carrying a Russian label string.
 */
package io.dorvavo.app.settings

enum class JournalFilter(val label: String) {
    All("Все"),
    Important("Важные"),
    Errors("Ошибки"),
}
