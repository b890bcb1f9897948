/*
 * Builds the rows for the list of the user's upcoming shifts. It loads liturgical colors, reads
 * the shifts (refreshing when force is true) and starts a background readings prefetch. It then
 * adds an optional offline notice and a greeting title, followed by either an empty-state message
 * or, for each date, a day header and the shift items under it.
 */
package net.ixnotix.praeco

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * The signed-in volunteer's upcoming shifts, grouped under a header per day.
 */
class MyShiftsFragment : RowListFragment() {

    override fun loadRows(force: Boolean): List<Row> {
        LiturgicalColors.load()
        val loaded = Repository.myUpcomingShifts(force)
        val shifts = loaded.value
        // Prefetch readings for the first few shift dates in the background.
        Background.run({
            // Prefetches at most five distinct dates, taken in list order, so repeated dates count
            // once.
            Repository.prefetchReadings(shifts.map { it.date }.distinct().take(5))
        }) {}
        val rows = ArrayList<Row>()
        offlineNotice(loaded.savedAt)?.let { rows.add(it) }
        rows.add(Row.Title(getString(R.string.greeting, Session.displayName), getString(R.string.upcoming_shifts)))

        if (shifts.isEmpty()) {
            rows.add(Row.Message(getString(
                R.string.no_upcoming_shifts,
                YearMonth.now().plusMonths(3).format(DateTimeFormatter.ofPattern("MMMM yyyy"))
            )))
            return rows
        }

        // Starting from null makes the first shift always get a header. After that, a header
        // appears whenever the date differs from the previous shift's date, so one header per day
        // holds only if the shifts arrive sorted by date.
        var lastDate: LocalDate? = null
        for (shift in shifts) {
            if (shift.date != lastDate) {
                rows.add(Row.DayHeader(shift.date, shift.feast, shift.colorClass))
                lastDate = shift.date
            }
            rows.add(Row.ShiftItem(
                shift.date,
                shift.headline(),
                listOfNotNull(
                    shift.massName,
                    shift.lectionary?.let { "(lec: $it)" }
                ).joinToString(" "),
                shift.shift.note,
                true,
                CalendarInfo(shift.date, shift.shift, shift.massName)
            ))
        }
        return rows
    }
}
