package net.ixnotix.praeco

import java.time.LocalDate

/** One scheduled shift with just enough context for a calendar entry. */
data class CalendarInfo(
    val date: LocalDate,
    val shift: Shift,
    val massName: String?
)
