package io.dorvavo.app.text

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Russian wording of numbers, sizes, dates and time spans for the UI. */
object Fmt {
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** The form of a noun after [n]: 1 день, 2 дня, 5 дней, 11 дней, 21 день. */
    fun plural(n: Int, one: String, few: String, many: String): String {
        // abs gives negative counts the same form: -21 → "день".
        val abs = kotlin.math.abs(n)
        val tens = abs % 100
        val units = abs % 10
        return when {
            // This is checked before the units, so 11, 112 and 214 take "дней" even though they
            // end in 1, 2 or 4.
            tens in 11..14 -> many
            units == 1 -> one
            units in 2..4 -> few
            else -> many
        }
    }

    /** A span of days: "30 дней". */
    fun days(n: Int): String = "$n ${plural(n, "день", "дня", "дней")}"

    /** What is left of a term: "осталось 10 дней", "остался 1 день", "последний день". */
    fun daysLeft(days: Int): String = when {
        // Zero and negative counts both read as the last day.
        days <= 0 -> "последний день"
        else -> "${plural(days, "остался", "осталось", "осталось")} ${days(days)}"
    }

    /** A size in bytes with binary units: "512 Б", "1,5 МБ", "12 ГБ". */
    fun bytes(n: Long): String {
        val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
        var value = n.toDouble()
        var unit = 0
        // Division stops at ТБ, so larger sizes stay in ТБ, and negative sizes are never divided.
        // Example: 1_572_864 → 1536 КБ → 1,5 МБ.
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // One decimal (with a comma) only for small values of the larger units.
        val number = if (unit == 0 || value >= 10) Math.round(value).toString()
        else String.format(java.util.Locale.ROOT, "%.1f", value).replace('.', ',')
        return "$number ${units[unit]}"
    }

    /** A date from epoch seconds at the given UTC offset: "05.03.2025". */
    fun date(epochSeconds: Long, offsetSeconds: Int): String =
        Instant.ofEpochSecond(epochSeconds).atOffset(ZoneOffset.ofTotalSeconds(offsetSeconds)).format(dateFormat)

    /** How long ago, from a span in milliseconds: "только что", "5 мин назад", "3 ч назад", "2 дня назад". */
    fun ago(millis: Long): String {
        // Integer division rounds down: 119_999 ms is "1 мин назад" and 47 h is "1 день назад"; a
        // negative span reads "только что".
        val minutes = millis / 60_000
        val hours = minutes / 60
        val days = (hours / 24).toInt()
        return when {
            minutes < 1 -> "только что"
            hours < 1 -> "$minutes мин назад"
            days < 1 -> "$hours ч назад"
            else -> "${days(days)} назад"
        }
    }
}
