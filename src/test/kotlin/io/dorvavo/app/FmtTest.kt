package io.dorvavo.app

import io.dorvavo.app.text.Fmt
import kotlin.test.Test
import kotlin.test.assertEquals

class FmtTest {

    @Test
    fun `numbers, sizes, dates and spans read as Russian`() {
        // Russian plurals: 1 and 21 take "день", 2 and 104 take "дня", 5 and 11 take "дней", since
        // 11 to 14 do not follow the last digit.
        assertEquals(
            listOf("1 день", "2 дня", "5 дней", "11 дней", "21 день", "104 дня"),
            listOf(1, 2, 5, 11, 21, 104).map { Fmt.days(it) },
        )
        assertEquals("остался 1 день", Fmt.daysLeft(1))
        assertEquals("осталось 3 дня", Fmt.daysLeft(3))
        assertEquals("последний день", Fmt.daysLeft(0))
        // 1536 B prints as "1,5 КБ" with a comma; 12 MB exactly prints whole, yet 2 GB keeps one
        // decimal as "2,0".
        assertEquals(listOf("512 Б", "1,5 КБ", "12 МБ", "2,0 ГБ"), listOf(512L, 1536L, 12L shl 20, 2L shl 30).map { Fmt.bytes(it) })
        // 2025-03-05 22:30 UTC is already the 6th three hours east.
        assertEquals("05.03.2025", Fmt.date(1741213800, 0))
        assertEquals("06.03.2025", Fmt.date(1741213800, 3 * 3600))
        assertEquals(
            listOf("только что", "5 мин назад", "3 ч назад", "2 дня назад"),
            listOf(30_000L, 5 * 60_000L, 3 * 3_600_000L, 50 * 3_600_000L).map { Fmt.ago(it) },
        )
    }
}
