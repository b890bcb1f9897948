package net.ixnotix.praeco

import android.content.Intent
import android.provider.CalendarContract
import java.time.ZoneId

/** Builds calendar integrations: device-calendar intents and feed subscription URLs. */
object CalendarLinks {

    /** Shift length assumed when the schedule only gives a start time. */
    private const val SHIFT_MINUTES = 60L

    /**
     * An intent that adds the shift to the device's calendar app.
     * Without a parseable start time the entry is all-day.
     */
    fun addShiftIntent(info: CalendarInfo): Intent {
        val zone = ZoneId.systemDefault()
        val start = parseShiftTime(info.shift.time)
        // Without a position name, the title is just "Lector".
        val title = "Lector" + (info.shift.positionName?.let { " – $it" } ?: "")
        // Null parts are dropped; if both are null the description is empty.
        val description = listOfNotNull(info.massName, info.shift.note).joinToString("\n")
        return Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .let { intent ->
                if (start == null) {
                    // The all-day entry starts and ends at local midnight of the date in the
                    // device's zone.
                    val millis = info.date.atStartOfDay(zone).toInstant().toEpochMilli()
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis)
                } else {
                    // The end is begin plus SHIFT_MINUTES, e.g. 10:30 gives 11:30. Zoned
                    // arithmetic keeps this right across DST changes.
                    val begin = info.date.atTime(start).atZone(zone)
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.toInstant().toEpochMilli())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin.plusMinutes(SHIFT_MINUTES).toInstant().toEpochMilli())
                }
            }
    }

    /**
     * The iCal feed URL for a username, using the given scheme.
     * Returns null for a username that isn't valid.
     */
    fun feedUrl(username: String, scheme: String = "https"): String? {
        // Usernames must be 1–32 letters, digits, '_', '.' or '-'. Anything else gets no URL.
        val valid = username.matches(Regex("[A-Za-z0-9_.-]{1,32}"))
        return if (valid) {
            "${"https://lectors.example".replace(Regex("^https?"), scheme)}/ical/${username.lowercase()}.ics"
        } else {
            null
        }
    }
}
