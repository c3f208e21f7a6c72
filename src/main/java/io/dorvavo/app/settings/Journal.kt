package io.dorvavo.app.settings

import io.dorvavo.app.text.Redact
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine

/** Лента = лог ядра + действия мастера + лог хоста (хронологически). */
fun mergeJournal(
    core: List<LogLine>,
    wizard: List<LogLine>,
    hosting: List<LogLine>,
): List<LogLine> =
    if (wizard.isEmpty() && hosting.isEmpty()) {
        // With nothing to merge, the core log is returned unsorted and keeps its own order.
        core
    } else {
        (core + wizard + hosting).sortedWith(compareBy<LogLine>({ it.time }, { it.id }))
    }

/** Фильтр и поиск журнала. Поиск — по подстроке без учёта регистра. */
fun journalLines(
    lines: List<LogLine>,
    filter: JournalFilter,
    query: String,
): List<LogLine> {
    // A blank or whitespace-only query trims to empty and matches every line.
    val needle = query.trim().lowercase()
    return lines.filter { line ->
        val passesFilter = when (filter) {
            JournalFilter.All -> true
            // && binds tighter than ||, so any line mentioning DorvaVo passes, even at Debug or
            // Info level.
            JournalFilter.Important -> line.level != LogLevel.Debug && line.level != LogLevel.Info || "DorvaVo" in line.text
            JournalFilter.Errors -> line.level == LogLevel.Error || line.level == LogLevel.Warning
        }
        // Both sides are lowercased, so "ERR" matches "error".
        passesFilter && (needle.isEmpty() || line.text.lowercase().contains(needle))
    }
}

/** Весь журнал одним текстом. */
fun journalText(lines: List<LogLine>, mask: Boolean): String =
    lines.joinToString("\n") { if (mask) Redact.apply(it.text) else it.text }
