package net.ixnotix.praeco

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

private val shortDayFormat = DateTimeFormatter.ofPattern("EEE, MMM d")

/** Parse a shift time as HMM or HHMM (e.g. "930", "1030"), tolerating separators. */
fun parseShiftTime(raw: String?): LocalTime? {
    if (raw == null) return null
    // Separators are dropped first, so "9:30" becomes "930" and "10.30" becomes "1030".
    val digits = raw.filter { it.isDigit() }
    val (h, m) = when (digits.length) {
        // Three digits mean a one-digit hour, so "930" gives 9:30.
        3 -> digits.substring(0, 1) to digits.substring(1)
        4 -> digits.substring(0, 2) to digits.substring(2)
        else -> return null
    }
    val hour = h.toInt()
    val minute = m.toInt()
    // Out-of-range values such as "2460" give null rather than throwing.
    return if (hour in 0..23 && minute in 0..59) LocalTime.of(hour, minute) else null
}

/** The instant an upcoming shift starts (defaults to end of day when time is unknown). */
fun UpcomingShift.start(): LocalDateTime {
    // An unknown or unparsable time counts as 23:59, so the shift stays current for the whole day.
    val time = parseShiftTime(shift.time) ?: LocalTime.of(23, 59)
    return date.atTime(time)
}

/** Human label combining a timeslot (e.g. "9:30 AM") with an optional position. */
fun UpcomingShift.headline(): String =
    listOf(shift.timeLabel, shift.positionName ?: "")
        .filter { it.isNotEmpty() }
        .joinToString(" – ")

fun friendlyDay(date: LocalDate, today: LocalDate = LocalDate.now()): String = when (date) {
    today -> "Today"
    today.plusDays(1) -> "Tomorrow"
    else -> date.format(shortDayFormat)
}
