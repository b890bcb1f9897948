package net.ixnotix.praeco

import java.time.LocalDate

/** Lets a row ask the host to do something without knowing how. */
interface RowActions {
    fun openUrl(url: String)
    fun openReadings(date: LocalDate)
    /**
     * Needs a non-null CalendarInfo, so a ShiftItem whose calendar is null cannot use it.
     */
    fun addToCalendar(info: CalendarInfo)
}
