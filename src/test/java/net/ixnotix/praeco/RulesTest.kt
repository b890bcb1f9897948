/*
 * Pure-rule tests at a fixed day d, with no server: reminder planning, shift time parsing,
 * friendly day names, which published shifts count as current, slot titles, HTML unescaping and
 * the parsing of readings. Times are built in UTC and passed in, so the results do not depend on
 * the machine's zone or clock. Each test feeds hand-made input and compares it with exact expected
 * values.
 */
package net.ixnotix.praeco

import java.time.LocalDate
import java.time.ZoneOffset.UTC
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under reminders and the widget: planning, shift times, days, current shifts, parsing. */
@RunWith(PraecoTestRunner::class)
class RulesTest {
    private val d = LocalDate.of(2030, 5, 10)

    /**
     * Builds a one-shift UpcomingShift with a fixed label, so only the id, date and raw time vary.
     */
    private fun up(id: Int, date: LocalDate, time: String?) =
        UpcomingShift(date, null, null, "Mass", null, Shift(id, time, "9:30 AM", null, 1, "A", "Lector"))

    private fun ms(date: LocalDate, h: Int, m: Int = 0) = date.atTime(h, m).toInstant(UTC).toEpochMilli()

    @Test
    fun planMakesEveningAndHoursBeforeRemindersSortedAndCapped() {
        val shifts = listOf(up(1, d.plusDays(1), null), up(2, d, "9:30"), up(5, d.minusDays(1), "1900"), up(4, d.minusDays(3), "0800"))
        val now = ms(d.minusDays(1), 12)
        // At noon on d-1: shift 5 at 19:00 that day gives 52 at 17:00 (its evening reminder was
        // the evening before and is dropped as past); shift 2 gives 21 at 18:00 on d-1 and 22 at
        // 7:30 on d; shift 1, with no time, only gives 11 at 18:00 on d; shift 4 is already past.
        val p = ReminderPlan.plan(shifts, true, 2, now, UTC)
        assertEquals(listOf(52, 21, 22, 11), p.map { it.id })
        assertEquals(listOf(ms(d.minusDays(1), 17), ms(d.minusDays(1), 18), ms(d, 7, 30), ms(d, 18)), p.map { it.at })
        assertEquals(Reminder(21, ms(d.minusDays(1), 18), "Lector shift tomorrow", "9:30 AM – Lector · Mass"), p[1])
        assertEquals("Lector shift in 2 hours", p[0].title)
        // With false there are no evening reminders, and the hour count sets the title; with false
        // and 0 nothing at all is planned.
        assertEquals(listOf("Lector shift in 1 hour"), ReminderPlan.plan(shifts, false, 1, now, UTC).map { it.title }.distinct())
        assertEquals(emptyList<Reminder>(), ReminderPlan.plan(shifts, false, 0, now, UTC))
        val many = ReminderPlan.plan((1..40).map { up(it, d.plusDays(it.toLong()), "1000") }, true, 2, now, UTC)
        // Forty shifts give eighty reminders, which are cut to the sixty earliest; the last one
        // kept, 302, is shift 30's hours-before reminder.
        assertEquals(60, many.size)
        assertEquals(302, many.last().id)
    }

    @Test
    fun parseShiftTimeReadsThreeOrFourDigits() {
        assertEquals(listOf("09:30", "10:30", "09:30", "10:30", "00:00", "23:59"),
            listOf("930", "1030", "9:30", "10.30", "0000", "23:59").map { parseShiftTime(it).toString() })
        // An hour of 24, a minute of 60, too few or too many digits, empty text and null all give
        // null.
        listOf("2400", "1260", "93", "12345", "", null).forEach { assertNull(it, parseShiftTime(it)) }
    }

    @Test
    fun friendlyDayNamesTodayAndTomorrowOnly() {
        // Only d and d+1 get names; every other day, the day before included, is shown with the
        // weekday, month and day.
        assertEquals(listOf("Today", "Tomorrow", "Sun, May 12", "Thu, May 9"),
            listOf(d, d.plusDays(1), d.plusDays(2), d.minusDays(1)).map { friendlyDay(it, d) })
    }

    @Test
    fun currentKeepsShiftsStartedWithinTheHour() {
        // At 10:00 on d: a shift on d-1 is dropped; 08:59 began over an hour ago and is dropped;
        // 09:00 began exactly an hour ago and is kept, as are a shift on d without a time and one
        // on d+1.
        UpcomingStore.publish(listOf(up(1, d.minusDays(1), null), up(2, d, "0859"), up(3, d, "0900"), up(4, d, null), up(5, d.plusDays(1), "0700")))
        assertEquals(listOf(3, 4, 5), UpcomingStore.current(d.atTime(10, 0)).map { it.shift.id })
    }

    @Test
    fun slotTitleAndUnescape() {
        // A missing weekday becomes "Day" and the number passed in; four-digit or colon times
        // become 12-hour clock times; the three-digit "930" stays as given, and a null time leaves
        // only the day.
        assertEquals(listOf("Sunday @ 8:30 AM", "Day 3 @ 7:30 PM", "Monday @ 12:05 AM", "Monday @ 12:00 PM", "Monday @ 930", "Monday"),
            listOf("Sunday" to "0830", null to "19:30", "Monday" to "0005", "Monday" to "1200", "Monday" to "930", "Monday" to null)
                .map { Parse.slotTitle(it.first, 3, it.second) })
        // The input is trimmed, and hex, decimal and named entities are decoded once, so
        // "&amp;lt;" becomes "&lt;"; &nbsp; and an out-of-range numeric entity are left as
        // written.
        assertEquals("AA☺&<>\"' &lt; &nbsp; &#99999999999;",
            Parse.unescapeHtml(" &#x41;&#65;&#X263a;&amp;&lt;&gt;&quot;&apos; &amp;lt; &nbsp; &#99999999999; "))
    }

    @Test
    fun readingsSplitsMassesAndBlocks() {
        val html = """<div class="feast-name"><h1>Saints &amp; Martyrs</h1></div>
<div class="mass-block"><h3>Sunday Early Mass</h3><div><strong>Lectionary:</strong> 63</div><div><a href="/r/0512.cfm?a=1&amp;b=2" target="_blank">Readings Link</a></div>
<div class="reading-block"><div><strong>First Reading:</strong> Acts 2:1-11</div><div class="reading-text">It&#x27;s here.</div></div>
<div class="reading-block"><div><strong>Gospel:</strong> Jn 20</div><div class="reading-text">Peace.</div></div>
</div>
<div class="mass-block"><h3></h3></div>"""
        fun json(ok: Boolean, h: String) = JSONObject().put("ok", ok).put("date", "2030-05-12").put("html", h).toString()
        // The feast and link lose their entities, each mass-block gives one MassReadings, and a
        // block with an empty heading is named "Mass" with no lectionary, link or readings.
        val r = Parse.readings(json(true, html))
        assertEquals(d.plusDays(2), r.date)
        assertEquals("Saints & Martyrs", r.feast)
        assertEquals(listOf(
            MassReadings("Sunday Early Mass", "63", "/r/0512.cfm?a=1&b=2",
                listOf(Reading("First Reading", "Acts 2:1-11", "It's here."), Reading("Gospel", "Jn 20", "Peace."))),
            MassReadings("Mass", null, null, emptyList())), r.masses)
        // Empty HTML gives a null feast, and ok set to false throws with the user-facing message.
        assertNull(Parse.readings(json(true, "")).feast)
        assertEquals("The readings could not be loaded.", runCatching { Parse.readings(json(false, html)) }.exceptionOrNull()?.message)
    }
}

