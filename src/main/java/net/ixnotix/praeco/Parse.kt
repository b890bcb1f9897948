/*
 * Turns the server's JSON response strings into the app's model objects; it holds no state, so
 * calls can come in any order. Each public parser builds a JSONObject, checks a success flag and
 * throws ApiException when it is not true, then reads fields through the str and intOrNull
 * helpers. Nested arrays go through mapObjects, so an absent array becomes an empty list instead
 * of failing. The readings parser also pulls values out of an HTML string with regular expressions
 * and decodes entities with unescapeHtml.
 */
package net.ixnotix.praeco

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Parses the server's JSON responses into model objects. */
object Parse {

    /**
     * A missing key or JSON null gives null, and the value is trimmed, so a blank string such as "
     * " also gives null; callers rely on this to chain ?: fallbacks.
     */
    private fun str(j: JSONObject, k: String): String? =
        if (j.isNull(k)) null else j.optString(k).trim().ifEmpty { null }

    /**
     * Null only for a missing or JSON-null key; a present but non-numeric value comes back from
     * optInt as 0.
     */
    private fun intOrNull(j: JSONObject, k: String): Int? =
        if (j.isNull(k)) null else j.optInt(k)

    // Maps the array's object entries, skipping anything that isn't an object; a missing array gives an empty list.
    private inline fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }.map(f)

    /**
     * timeLabel prefers time_ampm, then time, then ""; lectorName joins whichever name parts
     * exist, so it is "" when neither is present.
     */
    private fun shift(s: JSONObject): Shift =
        Shift(
            id = s.optInt("id"),
            time = str(s, "time"),
            timeLabel = str(s, "time_ampm") ?: str(s, "time") ?: "",
            note = str(s, "note"),
            lectorId = intOrNull(s, "lector"),
            lectorName = listOfNotNull(str(s, "lector_first"), str(s, "lector_last"))
                .joinToString(" "),
            positionName = str(s, "position_name")
        )

    /**
     * A mass with no shifts array gets an empty shift list.
     */
    private fun mass(m: JSONObject): Mass =
        Mass(
            id = m.optInt("id"),
            name = str(m, "name"),
            url = str(m, "url"),
            lectionary = str(m, "lectionary"),
            shifts = m.optJSONArray("shifts").mapObjects { shift(it) }
        )

    /**
     * Any response whose "ok" is missing or false is rejected before the days are read.
     */
    fun month(json: String): MonthData {
        val o = JSONObject(json)
        if (!o.optBoolean("ok")) throw ApiException("The schedule could not be loaded.")
        // getString throws if a day has no date, and LocalDate.parse needs ISO form such as
        // "2024-03-17", otherwise it throws.
        val days = o.optJSONArray("days").mapObjects { d ->
            Day(
                date = LocalDate.parse(d.getString("date")),
                inMonth = d.optBoolean("in_month"),
                colorClass = str(d, "color_class"),
                feast = str(d, "feast"),
                masses = d.optJSONArray("masses").mapObjects { mass(it) },
                events = d.optJSONArray("events").mapObjects { e ->
                    CalEvent(str(e, "time_ampm"), str(e, "description") ?: "")
                }
            )
        }
        // A missing year or month becomes 0 and a missing label becomes "".
        return MonthData(o.optInt("year"), o.optInt("month"), o.optString("label"), days)
    }

    /**
     * id is read with getInt, so a user object without one throws a JSONException instead of an
     * ApiException.
     */
    fun currentUser(json: String): Me {
        val o = JSONObject(json)
        val u = o.optJSONObject("user")
        if (!o.optBoolean("ok") || u == null) throw ApiException("Could not load your profile.")
        val username = str(u, "username") ?: ""
        val full = listOfNotNull(str(u, "firstName"), str(u, "lastName")).joinToString(" ")
        // The display name falls back to the username when neither first nor last name is present.
        return Me(u.getInt("id"), full.ifEmpty { username }, username)
    }

    /**
     * hasEmail counts entries in the emails array; a missing array counts as zero.
     */
    fun emailReminder(json: String): EmailReminderPref {
        val o = JSONObject(json)
        if (!o.optBoolean("ok")) throw ApiException("Could not load your profile.")
        return EmailReminderPref(
            enabled = o.optBoolean("email_reminder"),
            available = o.optBoolean("email_reminders_available"),
            hasEmail = (o.optJSONArray("emails")?.length() ?: 0) > 0
        )
    }

    fun profile(json: String): Profile {
        val o = JSONObject(json)
        val u = o.optJSONObject("user")
        if (!o.optBoolean("ok") || u == null) throw ApiException("Could not load your profile.")
        // Every key listed in Profile.FIELDS gets an entry, with "" when the user object lacks it.
        val fields = Profile.FIELDS.associateWith { str(u, it) ?: "" }
        // The subtitle joins position and note with " | ", e.g. "Lector | early"; either part
        // alone appears without the separator.
        val slots = o.optJSONArray("timeslots").mapObjects { t ->
            // A missing, empty or "1" active flag counts as active.
            Timeslot(
                t.optInt("id"),
                slotTitle(str(t, "weekDayName"), t.optInt("weekDay"), str(t, "time")),
                listOfNotNull(str(t, "position_name"), str(t, "note")).joinToString(" | "),
                if (t.isNull("active")) true else t.optString("active").let { it == "1" || it.isEmpty() }
            )
        }
        // optInt turns non-numeric ids into 0, and duplicate ids collapse in the set; a missing
        // array gives an empty set.
        val assigned = u.optJSONArray("timeslot_ids")?.let { a ->
            (0 until a.length()).map { a.optInt(it) }.toSet()
        } ?: emptySet()
        // A missing id stays null, and a missing, null or non-numeric emailtype becomes 1.
        val emails = o.optJSONArray("emails").mapObjects { e ->
            ProfileEmail(
                if (e.isNull("id")) null else e.optInt("id"),
                str(e, "email") ?: "",
                if (e.isNull("emailtype")) 1 else e.optInt("emailtype", 1),
                str(e, "note") ?: "",
                e.optBoolean("locked")
            )
        }
        // An option without a name is labelled by its id, e.g. id 3 becomes "#3".
        val availabilityOptions = o.optJSONArray("availability_options").mapObjects { a ->
            AvailabilityOption(a.optInt("id"), str(a, "name") ?: "#" + a.optInt("id"))
        }
        // The availability id is null when the user object has none.
        return Profile(
            fields, slots, assigned, emails,
            o.optBoolean("can_bcc"), intOrNull(u, "availability"), availabilityOptions
        )
    }

    // "Day @ time"; a time with exactly four digits (HHmm) is shown as h:mm AM/PM, otherwise the raw time is kept.
    internal fun slotTitle(dayName: String?, dayNumber: Int, rawTime: String?): String {
        // A null day name falls back to the number, e.g. 3 gives "Day 3".
        val day = dayName ?: ("Day " + dayNumber)
        // Non-digits are dropped first, so "09:30" and "0930" both give "0930".
        val digits = rawTime?.filter { it.isDigit() } ?: ""
        val time = if (digits.length == 4) {
            // Worked cases: "0930" gives "9:30 AM", "1400" gives "2:00 PM", and "0015" gives
            // "12:15 AM" because hour 0 maps to 12.
            val h = digits.substring(0, 2).toInt()
            "${(h % 12).let { if (it == 0) 12 else it }}:${digits.substring(2)} ${if (h >= 12) "PM" else "AM"}"
        } else rawTime ?: ""
        // With no usable time the title is the day alone, without " @ ".
        return if (time.isNotEmpty()) "$day @ $time" else day
    }

    /**
     * The readings arrive as one HTML string, and this function pulls values out of it by pattern
     * rather than parsing the markup.
     */
    fun readings(json: String): DayReadings {
        val o = JSONObject(json)
        if (!o.optBoolean("ok")) throw ApiException("The readings could not be loaded.")
        val html = o.getString("html")
        // The feast name is the first h1 inside the feast-name element, non-greedy so it stops at
        // the first closing tag.
        val feast = "class=\"feast-name\"><h1>(.*?)</h1>".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.let { unescapeHtml(it) }?.ifEmpty { null }
        // Each match gives three groups: the label before the colon, the text after it (a
        // citation), and the reading body.
        val rb = "<div class=\"reading-block\">\\s*<div><strong>(.*?):</strong>\\s*(.*?)</div>\\s*<div class=\"reading-text\"[^>]*>(.*?)</div>"
            .toRegex(RegexOption.DOT_MATCHES_ALL)
        // Splitting on the mass-block opening tag and dropping the first piece discards the text
        // before the first mass, and each piece runs only to the next marker, so the searches
        // below stay within one mass.
        val masses = html.split("<div class=\"mass-block\">").drop(1).map { block ->
            MassReadings(
                name = "<h3>(.*?)</h3>".toRegex(RegexOption.DOT_MATCHES_ALL).find(block)
                    ?.groupValues?.get(1)?.let { unescapeHtml(it) }?.ifEmpty { null } ?: "Mass",
                lectionary = "<strong>Lectionary:</strong>\\s*(.*?)</div>".toRegex(RegexOption.DOT_MATCHES_ALL)
                    .find(block)?.groupValues?.get(1)?.let { unescapeHtml(it) }?.ifEmpty { null },
                url = "<a href=\"([^\"]*)\"[^>]*>Readings Link".toRegex().find(block)
                    ?.groupValues?.get(1)?.let { unescapeHtml(it) }?.ifEmpty { null },
                readings = rb.findAll(block).map {
                    // unescapeHtml also trims, so whitespace around each captured group is
                    // removed.
                    Reading(unescapeHtml(it.groupValues[1]), unescapeHtml(it.groupValues[2]), unescapeHtml(it.groupValues[3]))
                }.toList()
            )
        }
        // The date comes from the top-level JSON field, not from the HTML.
        return DayReadings(LocalDate.parse(o.getString("date")), feast, masses)
    }

    // Decodes the basic named entities plus numeric references; an unparsable numeric reference is left literal.
    internal fun unescapeHtml(s: String): String =
        "&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);".toRegex().replace(s) { m ->
            when (val e = m.groupValues[1]) {
                "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                else -> {
                    // The matched entity is "#x…", "#X…" or "#…", so index 1 picks hex or decimal;
                    // "&#x41;" and "&#65;" both become "A". A number too large for Int gives null
                    // and the reference stays as written.
                    val cp = if (e[1] == 'x' || e[1] == 'X') e.substring(2).toIntOrNull(16) else e.substring(1).toIntOrNull()
                    // Character.toChars gives two UTF-16 chars for code points above 0xFFFF, so
                    // those stay intact.
                    cp?.let { String(Character.toChars(it)) } ?: m.value
                }
            }
        }.trim()

    fun roster(json: String): List<RosterEntry> {
        val o = JSONObject(json)
        // This endpoint signals success with "success" instead of "ok".
        if (!o.optBoolean("success")) throw ApiException("The roster could not be loaded.")
        return o.optJSONArray("data").mapObjects { e ->
            RosterEntry(
                id = e.optInt("id"),
                name = listOfNotNull(str(e, "firstName"), str(e, "lastName")).joinToString(" ").ifEmpty { "(No Name)" },
                availability = str(e, "availability_name") ?: "",
                section = str(e, "rostersection_name") ?: "",
                note = str(e, "rosternote") ?: "",
                phones = listOfNotNull(str(e, "phone1"), str(e, "phone2")),
                emails = e.optJSONArray("emails").mapObjects { em ->
                    (str(em, "email") ?: "") + (str(em, "note")?.let { " ($it)" } ?: "")
                }.filter { it.isNotEmpty() },
                address = listOfNotNull(
                    str(e, "address1"), str(e, "address2"),
                    listOfNotNull(str(e, "city"), str(e, "state")).joinToString(", ").let { ct ->
                        listOfNotNull(ct.ifEmpty { null }, str(e, "zip")).joinToString(" ")
                    }.ifEmpty { null }
                ),
                imageUrl = str(e, "img")?.let { absoluteUrl(it) }
            )
        }
    }
}
