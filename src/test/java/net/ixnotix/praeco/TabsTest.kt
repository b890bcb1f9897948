/*
 * Exercises the my-shifts, schedule and readings tabs of the main screen and the Repository's
 * caching and offline rules against the stub server. Expected values come from the server's own
 * answers, fetched through Api and parsed with Parse, and from the stub data file, so the
 * assertions follow whatever the data holds. Most tests stop the server partway and check that the
 * screen shows kept data under an offline banner. restart() empties Repository's in-memory map
 * first, so only disk-cached data can appear.
 */
package net.ixnotix.praeco

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main tabs (my shifts, schedule, readings) against the stand-in, and the Repository rules under them. */
@RunWith(PraecoTestRunner::class)
@Config(qualifiers = "h2000dp")
class TabsTest {
    @get:Rule val server = StubServer()

    /**
     * Anchors the upcoming-shift window and the current month used by the expectations in every
     * test.
     */
    private val today = LocalDate.now()
    /**
     * These patterns must match the app's labels exactly, since screen texts are compared with
     * strings built from them.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("EEEE, MMM d")
    private val readFmt = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy")
    private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy")

    /**
     * Logs in only when no session exists, so a session a test has set up is kept; more than two
     * rows shown means data loaded.
     */
    private fun main(): MainActivity {
        if (!Session.isLoggedIn) server.login()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("rows") { shown(a).size > 2 }
        return a
    }

    private fun shown(a: Activity) = texts(a.findViewById(R.id.content))

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun days(ym: YearMonth) =
        Parse.month(Api.get("/endpoints/ui/schedule/month.php?year=${ym.year}&month=${ym.monthValue}")).days

    /**
     * Rebuilds the upcoming shifts of lector id 1 as (day, mass, shift) triples, from this month
     * and the next two, keeping days from today on in server order.
     */
    private fun mine() = (0L..2L).flatMap { days(YearMonth.from(today).plusMonths(it)) }
        .filter { it.inMonth && !it.date.isBefore(today) }
        .flatMap { d -> d.masses.flatMap { m -> m.shifts.filter { it.lectorId == 1 }.map { Triple(d, m, it) } } }

    /**
     * Reads the tint the stub data file gives for a colour class; a null class fails at the !!.
     */
    private fun tint(cls: String?) = Color.parseColor(
        JSONObject(File("stubs/data.json").readText()).getJSONObject("colors").getJSONObject(cls!!).getString("tint")
    )

    /**
     * A swipe gesture is not simulated, so this calls SwipeRefreshLayout's private mListener, read
     * by reflection, directly.
     */
    private fun swipe(a: Activity) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(a.v(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Empties Repository's private in-memory map by reflection, so the next load has to reach the
     * server or the disk cache.
     */
    private fun restart() = (Repository::class.java.getDeclaredField("memory")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun myShifts() {
        server.login()
        // Keeps the valid token but sets user id 999 and name X, which has no shifts, so the
        // screen greets X and names the month three ahead as empty.
        Session.save(Session.token!!, 999, "X")
        val a = main()
        val none = a.getString(R.string.no_upcoming_shifts, YearMonth.now().plusMonths(3).format(monthFmt))
        assertEquals(listOf("Hello, X!", "Your upcoming shifts", none), shown(a))

        // Logging in again restores the default user, and the refresh reloads with their shifts.
        server.login()
        swipe(a)
        waitFor("anna's shifts") { "Hello, Anna Novak!" in shown(a) }
        val ids = Repository.myUpcomingShifts(false).value.map { it.shift.id }
        // No shift appears twice in the upcoming list.
        assertEquals(ids.distinct(), ids)
        val (day, mass, shift) = mine().first()
        val t = shown(a)
        // The third text is the first day heading, which ends with the date in dayFmt.
        assertTrue(t[2].endsWith(day.date.format(dayFmt)))
        val expected = listOfNotNull(day.feast, "${shift.timeLabel} – ${shift.positionName}",
            "${mass.name} (lec: ${mass.lectionary})", shift.note)
        assertTrue(t.containsAll(expected))
        // The day row's background is the tint of that day's colour class.
        assertEquals(tint(day.colorClass), (a.v<View>(R.id.day_root).background as ColorDrawable).color)

        val dates = mine().map { it.first.date }.distinct()
        // Readings are prefetched for the first five upcoming dates only, so the sixth is absent;
        // the stub data must hold at least six distinct dates.
        waitFor("prefetch") { dates.take(5).all { DiskCache.read("readings-$it") != null } }
        assertNull(DiskCache.read("readings-${dates[5]}"))

        server.after()
        swipe(a)
        // With the server stopped, the refresh falls back to the kept list, shown under an offline
        // banner.
        waitFor("saved list") { shown(a).first().startsWith("Offline – showing data saved ") }
        assertTrue(shown(a).containsAll(expected))
    }

    @Test
    fun addShiftToCalendar() {
        val a = main()
        val (day, _, shift) = mine().first()
        // The first shift_action in the layout belongs to the first upcoming shift.
        a.v<View>(R.id.shift_action).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        assertEquals("Lector – ${shift.positionName}", i.getStringExtra(CalendarContract.Events.TITLE))
        // The shift time is an HHmm string, taken on the shift's day in the system zone; for
        // example 0930 becomes 09:30 local time, then epoch milliseconds.
        val begin = day.date.atTime(LocalTime.parse(shift.time, DateTimeFormatter.ofPattern("HHmm")))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(begin, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // With activity checking on, no app resolves the insert intent, so the tap shows a toast
        // instead.
        shadowOf(a.application).checkActivities(true)
        a.v<View>(R.id.shift_action).performClick()
        assertEquals(a.getString(R.string.no_calendar_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun schedule() {
        val a = main()
        a.v<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_schedule
        val ym = YearMonth.from(today)
        // A star marks a day with one of the user's shifts, so its presence means the month's
        // cells are filled.
        waitFor("the month") { a.findViewById<View>(R.id.calendar_grid)?.let { "★" in texts(it) } == true }
        val grid = a.v<ViewGroup>(R.id.calendar_grid)
        // The grid always holds six weeks of seven cells.
        assertEquals(42, grid.childCount)
        // The grid starts on the Sunday on or before the 1st; if the 1st is a Wednesday, cell 0 is
        // three days earlier.
        val start = ym.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        assertEquals(start.dayOfMonth.toString(), texts(grid.getChildAt(0))[0])
        // A cell's index is its day count from the grid start.
        fun cell(d: Day) = grid.getChildAt(ChronoUnit.DAYS.between(start, d.date).toInt())
        // The answer carries every day of the grid, the neighbouring months' ones too.
        val days = days(ym)
        assertEquals((0L until 42L).map { start.plusDays(it) }, days.map { it.date })
        assertEquals(days.map { YearMonth.from(it.date) == ym }, days.map { it.inMonth })
        days.forEach { d ->
            val cell = cell(d)
            // A star marks a day with a shift of lector 1, a dot a day with masses only, and other
            // days have an empty mark.
            val mark = when {
                d.masses.any { m -> m.shifts.any { it.lectorId == 1 } } -> "★"
                d.masses.isNotEmpty() -> "●"
                else -> ""
            }
            assertEquals(listOf("${d.date.dayOfMonth}", mark), texts(cell))
            assertEquals(tint(d.colorClass), (cell.background as GradientDrawable).color!!.defaultColor)
            // Only today's day number gets a background.
            assertEquals(d.date == today, cell.findViewById<View>(R.id.cell_num).background != null)
        }

        // A shift with a null lector is unassigned; tapping its day lists the assigned names,
        // skipping empty ones, with the first mass heading and an Unassigned label.
        val open = days.first { d -> d.masses.any { m -> m.shifts.any { it.lectorId == null } } }
        cell(open).performClick()
        val m = open.masses[0]
        val names = open.masses.flatMap { it.shifts }.map { it.lectorName }.filter { it.isNotEmpty() }
        waitFor("the day") { shown(a).containsAll(names + "${m.name} (lec: ${m.lectionary})" + "Unassigned") }
        // Days outside the month that have masses are dimmed but still open their masses.
        val dim = days.first { !it.inMonth && it.masses.isNotEmpty() }
        cell(dim).performClick()
        waitFor("the dimmed day") { "${dim.masses[0].name} (lec: ${dim.masses[0].lectionary})" in shown(a) }
        val ev = days.first { it.events.isNotEmpty() }
        cell(ev).performClick()
        waitFor("the events") { "${ev.events[0].timeLabel} – ${ev.events[0].description}" in shown(a) }

        val label = a.v<TextView>(R.id.month_label)
        a.v<View>(R.id.next_month).performClick()
        assertEquals(ym.plusMonths(1).format(monthFmt), label.text.toString())
        // One step forward and two back land on the month before the current one, whose first day
        // then heads the list.
        repeat(2) { a.v<View>(R.id.prev_month).performClick() }
        assertEquals(ym.minusMonths(1).format(monthFmt), label.text.toString())
        waitFor("the month before") { shown(a).any { it.endsWith(ym.minusMonths(1).atDay(1).format(dayFmt)) } }

        // With memory cleared and the server stopped, moving forward returns to the current month,
        // which comes from disk under an offline banner with the star restored.
        restart()
        server.after()
        a.v<View>(R.id.next_month).performClick()
        waitFor("saved month") { shown(a).any { it.startsWith("Offline – showing data saved ") } }
        assertTrue("★" in texts(grid))
    }

    @Test
    fun readings() {
        val a = main()
        val nav = a.v<BottomNavigationView>(R.id.bottom_nav)
        val day = mine().first().first
        // On this tab month_label holds the shown date.
        val label = { a.findViewById<TextView>(R.id.month_label)?.text?.toString() }
        // A date counts as loaded when the label shows it and a Gospel line appears.
        val loaded = { date: LocalDate -> label() == date.format(readFmt) && shown(a).any { it.startsWith("Gospel: ") } }
        // Tapping the first day row opens the readings for that date.
        a.v<View>(R.id.day_root).performClick()
        waitFor("the day's readings") { loaded(day.date) }
        val m = day.masses[0]
        assertTrue("${m.name} (lec: ${m.lectionary})" in shown(a))
        a.v<View>(R.id.link).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(m.url, i.dataString)

        // On this tab the month arrows step by one day.
        a.v<View>(R.id.next_month).performClick()
        waitFor("the next day") { loaded(day.date.plusDays(1)) }
        repeat(2) { a.v<View>(R.id.prev_month).performClick() }
        assertEquals(day.date.minusDays(1).format(readFmt), label())
        waitFor("the day before") { loaded(day.date.minusDays(1)) }
        // Tapping the date label jumps back to today.
        a.v<View>(R.id.month_label).performClick()
        waitFor("today's readings") { loaded(today) }

        // Back from the readings tab returns to the my-shifts tab instead of closing the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.nav_my_shifts, nav.selectedItemId)

        restart()
        server.after()
        nav.selectedItemId = R.id.nav_readings
        // On this tab the offline banner is the second text, after the date label.
        waitFor("saved readings") { loaded(today) && shown(a)[1].startsWith("Offline – showing data saved ") }
    }

    @Test
    fun repositoryFallsBackOnlyForUnreachableServer() {
        server.login()
        val ym = YearMonth.from(today)
        val online = Repository.month(ym, false).value
        // Copies the current month's disk entry under a month the server is asked for next, so a
        // cached answer exists for it.
        DiskCache.write("month-1999-01", DiskCache.read("month-$ym")!!.text)
        // The server is up and fails that request, and the entry is not used: only an unreachable
        // server falls back to disk.
        assertThrows(ApiException::class.java) { Repository.month(YearMonth.of(1999, 1), true) }
        val token = Session.token!!
        // A stale token gives SessionExpiredException rather than cached data; the real token is
        // put back after.
        Session.save("stale", 1, "A")
        assertThrows(SessionExpiredException::class.java) { Repository.month(ym, true) }
        Session.save(token, 1, "A")

        server.after()
        // With the server stopped, month() returns the same value as online, marked with a savedAt
        // time.
        val saved = Repository.month(ym, true)
        assertEquals(online, saved.value)
        assertNotNull(saved.savedAt)

        // After Repository.clear there is nothing to fall back on, so the main screen shows the
        // no-connection message in its empty view.
        Repository.clear()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the error") { a.findViewById<View>(R.id.empty)?.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.no_connection), a.v<TextView>(R.id.empty).text.toString())
    }

    @Test
    fun logOutForgetsKeptData() {
        server.login()
        val ym = YearMonth.from(today)
        // Loads one of each kind of data, so the upcoming list, the current month and today's
        // readings each have a disk entry.
        Repository.myUpcomingShifts(false)
        Repository.readings(today)
        // Session.clear removes each of these entries, and with the server stopped later loads
        // throw IOException rather than returning kept data.
        Session.clear()
        listOf("upcoming", "month-$ym", "readings-$today").forEach { assertNull(it, DiskCache.read(it)) }
        server.after()
        assertThrows(IOException::class.java) { Repository.month(ym, false) }
        assertThrows(IOException::class.java) { Repository.readings(today) }
    }
}
