package net.ixnotix.praeco

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved upcoming-shifts list. Publishing a new list also refreshes
 * reminders and home-screen widgets.
 */
object UpcomingStore {

    private const val KEY = "upcoming"

    /** Persist the list, then flush widgets + reminders so everything updates together. */
    fun publish(shifts: List<UpcomingShift>) {
        // The list is saved before reminders and widgets refresh, so anything reading the cache
        // during that refresh sees the new list.
        DiskCache.write(KEY, toJson(shifts))

        val context = PraecoApp.instance
        Reminders.reschedule(context, shifts)
        NextShiftWidget.updateAll(context)
    }

    /** Last-saved list (null if nothing was saved yet). Today and later only. */
    fun loadSaved(): Loaded<List<UpcomingShift>>? {
        val entry = DiskCache.read(KEY) ?: return null
        val today = LocalDate.now()
        // Only whole days are dropped, so today's shifts stay even after they have ended.
        val upcoming = fromJson(entry.text).filter { !it.date.isBefore(today) }
        return Loaded(upcoming, entry.savedAt)
    }

    /** Saved shifts that started no more than an hour before [now], or start later. */
    fun current(now: LocalDateTime = LocalDateTime.now()): List<UpcomingShift> =
        (DiskCache.read(KEY)?.let { fromJson(it.text) } ?: emptyList())
            .filter { !it.start().plusHours(1).isBefore(now) }

    // --- (de)serialization -------------------------------------------------

    private fun toJson(shifts: List<UpcomingShift>): String {
        // org.json drops a key whose value is null, so null fields are simply absent; optNullable
        // maps them back to null.
        val array = JSONArray()
        shifts.forEach { upcoming ->
            array.put(
                JSONObject()
                    .put("date", upcoming.date.toString())
                    .put("feast", upcoming.feast)
                    .put("color", upcoming.colorClass)
                    .put("mass", upcoming.massName)
                    .put("lec", upcoming.lectionary)
                    .put("id", upcoming.shift.id)
                    .put("time", upcoming.shift.time)
                    .put("label", upcoming.shift.timeLabel)
                    .put("note", upcoming.shift.note)
                    .put("pos", upcoming.shift.positionName)
            )
        }
        return array.toString()
    }

    private fun fromJson(json: String): List<UpcomingShift> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // The lector id and name are never saved; they come from the current Session at load
            // time.
            UpcomingShift(
                date = LocalDate.parse(o.getString("date")),
                feast = o.optNullable("feast"),
                colorClass = o.optNullable("color"),
                massName = o.optNullable("mass"),
                lectionary = o.optNullable("lec"),
                shift = Shift(
                    id = o.getInt("id"),
                    time = o.optNullable("time"),
                    timeLabel = o.optString("label"),
                    note = o.optNullable("note"),
                    lectorId = Session.userId,
                    lectorName = Session.displayName,
                    positionName = o.optNullable("pos"),
                )
            )
        }
    }

    /** Null for missing, JSON-null or empty values. */
    private fun JSONObject.optNullable(key: String): String? {
        if (isNull(key)) return null
        // An empty saved string also comes back as null, so "" does not survive a round trip.
        return optString(key).ifEmpty { null }
    }
}
