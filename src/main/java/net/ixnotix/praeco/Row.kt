package net.ixnotix.praeco

import java.time.LocalDate

/**
 * One entry in a screen's flat list of rows. Each screen is "a list of rows"; richer
 * structure lives in the row data.
 */
sealed class Row {
    /**
     * Data classes compare by field values, so two Title rows with equal text and a null subtitle
     * are equal; a null subtitle means none is given.
     */
    data class Title(val title: String, val subtitle: String?) : Row()
    data class Notice(val text: String) : Row()
    data class Message(val text: String) : Row()
    data class SectionHead(val text: String) : Row()
    /** A bare accent line inside a section. */
    data class MassHead(val text: String) : Row()
    /** A day: date + feast, with the colour class, and whether the readings link is shown. */
    data class DayHeader(
        val date: LocalDate,
        val feast: String?,
        val colorClass: String?,
        val readingsLink: Boolean = true,
    ) : Row()
    data class EventItem(val text: String) : Row()
    /** One of the day's readings. */
    data class ReadingItem(val type: String, val reference: String, val text: String) : Row()
    data class LinkItem(val text: String, val url: String) : Row()
    /**
     * Equality of this row follows RosterEntry's own equals, since the entry is held as a single
     * field.
     */
    data class Person(val entry: RosterEntry) : Row()
    /** A rostered shift. [headline] is the job; [detail] is the role, [note] extra wording.
     *  [mine] marks a shift of the current user. */
    data class ShiftItem(
        val date: LocalDate,
        val headline: String,
        val detail: String?,
        val note: String?,
        val mine: Boolean,
        // Calendar details for adding the shift to a calendar, if available.
        val calendar: CalendarInfo? = null,
    ) : Row()
}
