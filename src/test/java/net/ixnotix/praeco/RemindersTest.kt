/*
 * Checks that the user's upcoming shifts become two alarms each, that the alarms come back after a
 * restart, and that they post a notification, then checks the home-screen widget. Fetching the
 * shifts with myUpcomingShifts is enough to schedule the alarms. Each alarm's request code is the
 * shift id times ten, plus 1 for the evening-before reminder or 2 for the hours-before one, and
 * the fired notification uses that same code. The widget test follows a log-in, then an empty
 * shift list, then a log-out.
 */
package net.ixnotix.praeco

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Shift reminders (alarms, notification, re-arm after restart) and the home-screen widget. */
@RunWith(PraecoTestRunner::class)
class RemindersTest {
    @get:Rule val server = StubServer()
    private val app = PraecoApp.instance

    /**
     * The time is taken as four digits in HHmm form, the first two being the hour and the last two
     * the minutes.
     */
    private fun start(u: UpcomingShift) =
        u.date.atTime(u.shift.time!!.take(2).toInt(), u.shift.time!!.drop(2).toInt())

    /**
     * Uses the system time zone, the same zone the alarm times are checked in.
     */
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun publishedShiftsBecomeAlarmsThatNotifyAndSurviveRestart() {
        server.login()
        // A shift later than tomorrow is picked so that both of its reminders still lie in the
        // future.
        val u = Repository.myUpcomingShifts(true).value.first { it.date > LocalDate.now().plusDays(1) }
        val am = app.getSystemService(AlarmManager::class.java)
        fun alarms() = shadowOf(am).scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }
        val before = alarms()
        val id = u.shift.id * 10
        // The +1 alarm is at 18:00 on the day before, and the +2 alarm is two hours before the
        // start.
        assertEquals(ms(u.date.minusDays(1).atTime(18, 0)), before[id + 1]!!.triggerAtTime)
        assertEquals(ms(start(u).minusHours(2)), before[id + 2]!!.triggerAtTime)

        // All alarms are cancelled first, so every alarm seen after the boot broadcast must come
        // from BootReceiver re-arming them.
        before.values.forEach { am.cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before.mapValues { it.value.triggerAtTime }, alarms().mapValues { it.value.triggerAtTime })

        shadowOf(am).fireAlarm(alarms()[id + 2]!!)
        shadowOf(Looper.getMainLooper()).idle()
        // The notification's id equals the request code of the alarm that fired.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id + 2)
        assertEquals("Lector shift in 2 hours", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("${u.shift.timeLabel} – ${u.shift.positionName} · ${u.massName}",
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun widgetShowsNextTwoShiftsPromptsAndOpensApp() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val wid = awm.createWidget(NextShiftWidget::class.java, R.layout.widget_next_shift)
        fun shown() = texts(awm.getViewFor(wid))
        val prompt = listOf(app.getString(R.string.widget_log_in))
        assertEquals(prompt, shown())

        server.login()
        val now = LocalDateTime.now()
        // This is the same rule as current(): a shift counts until one hour after its start;
        // destructuring needs at least two such shifts.
        val (a, b) = Repository.myUpcomingShifts(true).value.filter { start(it).plusHours(1) >= now }
        val today = LocalDate.now()
        fun day(d: LocalDate) = when (d) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> d.format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        }
        // The first shift fills three lines (day and time, position, mass), and the second is
        // summarized on a "Then:" line.
        assertEquals(listOf("${day(a.date)} · ${a.shift.timeLabel}", a.shift.positionName, a.massName,
            "Then: ${day(b.date)} · ${b.shift.timeLabel}"), shown())

        awm.getViewFor(wid).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // An empty published list switches the widget to its no-shifts text, and clearing the
        // session brings back the log-in prompt.
        UpcomingStore.publish(emptyList())
        assertEquals(listOf(app.getString(R.string.widget_none)), shown())
        Session.clear()
        assertEquals(prompt, shown())
    }
}
