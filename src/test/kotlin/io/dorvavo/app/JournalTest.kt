package io.dorvavo.app

import io.dorvavo.app.settings.JournalFilter
import io.dorvavo.app.settings.journalLines
import io.dorvavo.app.settings.journalText
import io.dorvavo.app.settings.mergeJournal
import io.dorvavo.app.text.Redact
import io.dorvavo.desktop.model.LogLevel
import io.dorvavo.desktop.model.LogLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JournalTest {

    private fun line(id: Long, time: Long, level: LogLevel = LogLevel.Info, text: String = "line $id") =
        LogLine(id, time, level, text)

    @Test
    fun `the three logs merge in time order, ties by id`() {
        val core = listOf(line(1, 100), line(4, 300))
        val wizard = listOf(line(2, 200), line(5, 300))
        val hosting = listOf(line(3, 50))
        // Sorted by time (3 at 50 comes first). Ids 4 and 5 share time 300, so the lower id wins.
        assertEquals(listOf(3L, 1L, 2L, 4L, 5L), mergeJournal(core, wizard, hosting).map { it.id })
        // Only the connection's log: kept as it came.
        val alone = listOf(line(2, 200), line(1, 100))
        // With the other two logs empty, the list comes back untouched even though it is out of
        // time order.
        assertEquals(alone, mergeJournal(alone, emptyList(), emptyList()))
        assertEquals(emptyList(), mergeJournal(emptyList(), emptyList(), emptyList()))
    }

    @Test
    fun `filters and search pick the lines`() {
        val lines = listOf(
            line(1, 1, LogLevel.Debug, "debug detail"),
            line(2, 2, LogLevel.Info, "connected"),
            line(3, 3, LogLevel.Info, "DorvaVo core started"),
            line(4, 4, LogLevel.Success, "node ready"),
            line(5, 5, LogLevel.Warning, "slow carrier"),
            line(6, 6, LogLevel.Error, "Connection ERROR"),
        )
        assertEquals(lines, journalLines(lines, JournalFilter.All, ""))
        // Important keeps Success, Warning and Error, plus the Info line about the core starting.
        // Debug and the plain "connected" line are dropped.
        assertEquals(listOf(3L, 4L, 5L, 6L), journalLines(lines, JournalFilter.Important, "").map { it.id })
        assertEquals(listOf(5L, 6L), journalLines(lines, JournalFilter.Errors, "").map { it.id })
        // Case-insensitive substring; a blank query matches everything.
        assertEquals(listOf(2L, 6L), journalLines(lines, JournalFilter.All, " CONNECT").map { it.id })
        assertEquals(listOf(6L), journalLines(lines, JournalFilter.Errors, "error").map { it.id })
        assertEquals(6, journalLines(lines, JournalFilter.All, "   ").size)
        // The level filter applies before the search, so the Debug line cannot be found under
        // Important.
        assertEquals(emptyList(), journalLines(lines, JournalFilter.Important, "debug"))
        assertEquals(listOf("Все", "Важные", "Ошибки"), JournalFilter.entries.map { it.label })
    }

    @Test
    fun `copy masks addresses and keys only when masking is on`() {
        // A 36-character run of word characters. Masking must treat it as a key.
        val secret = "a".repeat(20) + "0123456789abcdef"
        val lines = listOf(
            line(1, 1, text = "dial 203.0.113.7:443 ok"),
            line(2, 2, text = "link dorvavo://v1/abcdef end"),
            line(3, 3, text = "login user@mail.example key $secret"),
            line(4, 4, text = "plain words stay"),
        )
        assertEquals(lines.joinToString("\n") { it.text }, journalText(lines, mask = false))
        val masked = journalText(lines, mask = true)
        assertEquals(
            listOf("dial ••• ok", "link ••• end", "login ••• key •••", "plain words stay"),
            masked.split("\n"),
        )
        // None of the raw values may survive in the masked text.
        listOf("203.0.113.7", "dorvavo://", "user@mail.example", secret).forEach { assertFalse(it in masked) }
        // A bracketed IPv6 address with its port collapses into a single mask.
        assertEquals("peer •••", Redact.apply("peer [2001:db8::1]:8443"))
        // A dotted version number is not mistaken for an address.
        assertTrue(Redact.apply("version 1.4.2 of 12 lines").contains("1.4.2"))
    }
}
