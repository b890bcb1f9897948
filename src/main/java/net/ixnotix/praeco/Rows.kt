package net.ixnotix.praeco

import java.text.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Full weekday, short month and day, in the default locale.
 */
internal val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, MMM d")

/** Notice telling when the shown offline data was saved; null when [savedAt] is null. */
fun offlineNotice(savedAt: Long?): Row.Notice? = savedAt?.let {
    // savedAt is epoch milliseconds, shown in the device's locale and time zone.
    Row.Notice(
        "Offline – showing data saved " +
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
    )
}
