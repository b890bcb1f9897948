/*
 * Drives the roster tab, the message screen and the settings screen under Robolectric against the
 * stub server, and checks the feed URL rules directly. Each test logs in through the server rule,
 * builds an activity, acts on its views and then polls with waitFor, which idles the main looper
 * while background loads finish. Several tests call server.after() partway through, so later steps
 * show how a screen behaves once the server stops answering. The small helpers below start an
 * activity, capture the next started intent and catch a newly shown dialog.
 */
package net.ixnotix.praeco

import android.app.AlarmManager
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The roster tab, the message to the coordinators and the settings screen against the stand-in. */
@RunWith(PraecoTestRunner::class)
class ScreensTest {
    /**
     * JUnit rule that starts a fresh stub server before each test and stops it after; tests may
     * also stop it early with after() or restart it with start().
     */
    @get:Rule val server = StubServer()

    /**
     * setup() drives create, start and resume, so the returned activity's views can be found and
     * clicked at once.
     */
    private inline fun <reified A : AppCompatActivity> open(): A = Robolectric.buildActivity(A::class.java).setup().get()
    private fun click(a: AppCompatActivity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Polls until the activity records a started intent and keeps it; nextStartedActivity removes
     * the intent it returns, so a second call waits for the next one.
     */
    private fun started(a: AppCompatActivity): Intent {
        var i: Intent? = null
        waitFor("a started activity") { shadowOf(a).nextStartedActivity?.also { i = it } != null }
        return i!!
    }
    /**
     * Compares by identity with old, so a second dialog can be told apart from the first; passing
     * null accepts any shown dialog.
     */
    private fun newDialog(old: Dialog?): Dialog {
        waitFor("a dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== old } }
        return ShadowDialog.getLatestDialog()
    }
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * The tall h2000dp screen lets the RecyclerView lay out enough rows that texts() sees the
     * whole filtered list.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    fun roster() {
        server.login()
        // Keeps the controller, not just the activity, so the test can later drive pause, stop,
        // save and destroy as a configuration change does.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_roster
        // A lambda rather than a value, because the fragment is looked up again on each call and
        // is absent until the tab's fragment is attached.
        val view = { (main.supportFragmentManager.findFragmentById(R.id.content) as? RosterFragment)?.view }
        waitFor("the roster") { view()?.let { "David Ruiz" in texts(it) } == true }
        val list = view()!!.findViewById<RecyclerView>(R.id.list)
        // Child 0 holds the group heading, so child 1 is the first person row.
        val photo = list.getChildAt(1).findViewById<ImageView>(R.id.person_photo)
        // Waits until the photo loaded in the background is in place, compared by the colour of
        // its top-left pixel.
        waitFor("the photo") { (photo.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == 0xFF8E24AA.toInt() }
        // One group heading comes first, then the first person's name, availability, and a details
        // block whose lines are joined with newlines.
        assertEquals(listOf("Sunday Lectors", "Anna Novak", "Available: Weekends",
            "Team leader\n555-0101\nanna.novak@parish.example (Parish)\nanna@mail.example (Home)\n12 Chapel Lane\nSpringfield, IL 62701"),
            texts(list).take(4))
        // With the server stopped, the searches below show that filtering works on the list
        // already loaded and needs no answer from the server.
        server.after()
        val search = view()!!.findViewById<EditText>(R.id.search)
        // A lower-case query matches a capitalised line of a person's details, so matching ignores
        // case and also covers detail lines, not only names.
        search.setText("chatham")
        // Idling the main looper runs the filtering posted by the text change before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Weekday Lectors", "Clara Whitfield", "Available: Any day",
            "Weekday mornings only\n555-0103\n7 Mill Road\nChatham, IL 62629"), texts(list))
        search.setText("nobody")
        shadowOf(Looper.getMainLooper()).idle()
        // When nothing matches, the list shows a single no-matches row instead of going empty.
        assertEquals(listOf(main.getString(R.string.no_matches)), texts(list))

        // Turned with a query in the box, and the new load done before the box is restored.
        search.setText("chapel")
        val state = Bundle()
        // Saves state with the query still typed, then destroys the activity; the server is
        // already down, so the recreated roster has to come without it.
        screen.pause().stop().saveInstanceState(state).destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).create(state)
        // Registered before start so it runs when the new fragment's view is created; false limits
        // it to fragments directly on this manager.
        again.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, saved: Bundle?) {
                // Reads the fragment's private loaded field by reflection, which ties this test to
                // that field's name.
                val loaded = RosterFragment::class.java.getDeclaredField("loaded").apply { isAccessible = true }
                // Blocks view creation until loaded is non-null, polling every 10 ms for up to 500
                // tries, then waits 100 ms more, so the load ends before the saved search text is
                // restored.
                repeat(500) { if (loaded.get(f) == null) Thread.sleep(10) }
                Thread.sleep(100)
            }
        }, false)
        // create(state) stops after onCreate, so the rest of the lifecycle is driven by hand with
        // the same saved bundle.
        val turned = again.start().restoreInstanceState(state).postCreate(state).resume().visible().get()
        // The title shows the recreated screen reopened the roster tab rather than the default
        // tab.
        assertEquals(main.getString(R.string.tab_roster), turned.supportActionBar!!.title)
        val turnedList = turned.findViewById<RecyclerView>(R.id.list)
        waitFor("the turned roster") { texts(turnedList).isNotEmpty() }
        assertEquals("chapel", turned.findViewById<EditText>(R.id.search).text.toString())
        // The restored query still filters: the first group and person stay, and the person it
        // excludes does not appear.
        assertEquals(listOf("Sunday Lectors", "Anna Novak"), texts(turnedList).take(2))
        assertFalse("David Ruiz" in texts(turnedList))
    }

    /**
     * The info text is filled in by a background load, so the helper waits for it before a test
     * types or taps.
     */
    private fun messageScreen() = open<MessageActivity>().also { a ->
        waitFor("the info") { "Replies will go to anna@mail.example." in a.findViewById<TextView>(R.id.info).text }
    }

    @Test
    fun message() {
        server.login()
        val a = messageScreen()
        assertTrue("Subject prefix: [Lectors]" in a.findViewById<TextView>(R.id.info).text)
        // Sending with both fields empty only shows a status message and sends nothing.
        click(a, R.id.send)
        assertEquals(a.getString(R.string.message_need_both), a.findViewById<TextView>(R.id.status).text)
        a.findViewById<EditText>(R.id.subject).setText("Swap")
        a.findViewById<EditText>(R.id.body).setText("Who takes Sunday?")
        click(a, R.id.send)
        // Success needs both the activity finishing and the server's printed output containing the
        // message.
        waitFor("sent") { a.isFinishing && "message from anna: Swap\nWho takes Sunday?" in server.output }
        assertEquals(a.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast())

        val b = messageScreen()
        // After logout the send meets an invalid session; the test expects the login screen to
        // start, this screen to finish and the session to be cleared.
        Api.logout()
        b.findViewById<EditText>(R.id.subject).setText("Again")
        b.findViewById<EditText>(R.id.body).setText("Body")
        click(b, R.id.send)
        assertEquals(LoginActivity::class.java.name, started(b).component!!.className)
        assertTrue(b.isFinishing && !Session.isLoggedIn)
    }

    @Test
    fun reminderSettings() {
        server.login()
        // Loading upcoming shifts first gives the baseline alarm count with both reminder kinds
        // on.
        Repository.myUpcomingShifts(true)
        val alarms = { shadowOf(PraecoApp.instance.getSystemService(AlarmManager::class.java)).scheduledAlarms.size }
        val both = alarms()
        val a = open<SettingsActivity>()
        click(a, R.id.evening_before)
        // Turning off the evening-before switch drops some alarms but not all, since the
        // hours-before reminders remain.
        waitFor("fewer alarms") { alarms() in 1 until both }
        // Position 0 stands for zero hours, as the hoursBefore assertion below shows, which leaves
        // no alarms at all.
        a.findViewById<Spinner>(R.id.hours_before).setSelection(0)
        waitFor("no alarms") { alarms() == 0 }
        assertFalse(ReminderSettings.eveningBefore)
        assertEquals(0, ReminderSettings.hoursBefore)
        // A second settings screen reads the stored values back, so the choices persist beyond the
        // first activity.
        val b = open<SettingsActivity>()
        assertFalse(b.findViewById<SwitchMaterial>(R.id.evening_before).isChecked)
        assertEquals(0, b.findViewById<Spinner>(R.id.hours_before).selectedItemPosition)
    }

    @Test
    fun emailReminders() {
        // This stub user has no email address, so the note explains that and the switch starts
        // off.
        server.login("clara", "lector3")
        val a = open<SettingsActivity>()
        val toggle = a.findViewById<SwitchMaterial>(R.id.email_reminder)
        val note = a.findViewById<TextView>(R.id.email_reminder_note)
        waitFor("the setting") { note.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.email_reminders_no_address), note.text)
        assertFalse(toggle.isChecked)
        toggle.performClick()
        // The toggle is disabled while the change is saved and enabled again afterwards, so
        // isEnabled signals completion.
        waitFor("saved") { toggle.isEnabled }
        // Reads the setting straight back from the server to confirm the change reached it.
        assertTrue(Parse.emailReminder(Api.get("/endpoints/ui/user/config.php?op=read")).enabled)
        server.after()
        // With the server stopped, switching back fails, so the switch stays checked and an error
        // toast shows.
        toggle.performClick()
        waitFor("failed") { toggle.isEnabled }
        assertTrue(toggle.isChecked)
        assertEquals(a.getString(R.string.email_reminders_error), ShadowToast.getTextOfLatestToast())
        // Restarts the server on a temporary copy of the stub data with email_reminders_available
        // set to false; the copy is deleted when the JVM exits.
        server.start(File.createTempFile("data", ".json").apply {
            deleteOnExit()
            writeText(JSONObject(File("stubs/data.json").readText()).put("email_reminders_available", false).toString())
        })
        server.login()
        val b = open<SettingsActivity>()
        waitFor("the unavailable note") {
            b.findViewById<TextView>(R.id.email_reminder_note).text == b.getString(R.string.email_reminders_unavailable)
        }
    }

    @Test
    fun calendarFeed() {
        server.login()
        val a = open<SettingsActivity>()
        val url = "https://lectors.example/ical/anna.ics"
        val clip = { a.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() }
        // Robolectric accepts this first start without a matching app, so the tap opens a view
        // intent whose link uses the webcal scheme.
        click(a, R.id.feed_subscribe)
        started(a).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("webcal://lectors.example/ical/anna.ics", it.dataString)
        }
        // checkActivities(true) makes an unresolved start throw, as with no calendar app, so the
        // next tap falls back to copying the link and showing a dialog.
        shadowOf(a.application).checkActivities(true)
        click(a, R.id.feed_subscribe)
        val first = newDialog(null)
        assertEquals(url, clip())
        // Clearing the clipboard first shows that the copy button writes the link again by itself.
        a.getSystemService(ClipboardManager::class.java).clearPrimaryClip()
        click(a, R.id.feed_copy)
        // The copy dialog has to be a new one, and its message holds the link.
        assertTrue(url in newDialog(first).message())
        assertEquals(url, clip())
        // A username with a space makes feedUrl give null, as feedUrlRules shows, so subscribing
        // shows the unavailable toast.
        Api.postJson("/endpoints/ui/user/config.php", JSONObject().put("username", "anna n").toString())
        click(a, R.id.feed_subscribe)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.feed_unavailable) }
    }

    @Test
    fun feedUrlRules() {
        // Names are lower-cased and may contain letters, digits, dots, underscores and hyphens;
        // the optional second argument replaces the https scheme.
        assertEquals("https://lectors.example/ical/anna.b_1-x.ics", CalendarLinks.feedUrl("Anna.B_1-x"))
        assertEquals("webcal://lectors.example/ical/a.ics", CalendarLinks.feedUrl("a", "webcal"))
        // 32 characters are allowed and 33 are not; empty names, spaces, slashes and non-ASCII
        // letters give null.
        assertNotNull(CalendarLinks.feedUrl("a".repeat(32)))
        // The bad input doubles as the assertion message, so a failure names the input that
        // slipped through.
        for (bad in listOf("", "a".repeat(33), "anna n", "a/b", "zoë")) assertNull(bad, CalendarLinks.feedUrl(bad))
    }

    @Test
    fun privacyPolicy() {
        // StubServer stores the server address in this property, so the expected policy address
        // follows the free port chosen for each test.
        val policy = System.getProperty("praeco.server") + "/privacy"
        val login = open<LoginActivity>()
        click(login, R.id.privacy_link)
        started(login).let { assertEquals(Intent.ACTION_VIEW to policy, it.action to it.dataString) }
        server.login()
        val settings = open<SettingsActivity>()
        click(settings, R.id.privacy_policy)
        started(settings).let { assertEquals(Intent.ACTION_VIEW to policy, it.action to it.dataString) }
    }
}
