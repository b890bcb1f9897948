/*
 * Runs start-up, log-in, log-out, expired tokens and the sync worker in Robolectric, with the
 * StubServer rule answering the app's requests. Screen changes and server calls run off the main
 * thread, so the tests poll with waitFor and only then check the result. The started helper
 * asserts that the leaving activity is finishing and then takes the intent it started. syncWorker
 * builds a SyncWorker from the app's own WorkManager instance, so that doWork can be called
 * directly and checked at once.
 */
package net.ixnotix.praeco

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start, log-in, log-out, session expiry and background sync against the stand-in. */
@RunWith(PraecoTestRunner::class)
class LoginTest {
    /**
     * login() signs the test user in without the log-in screen, and after() makes later requests
     * fail the way a lost connection does.
     */
    @get:Rule val server = StubServer()

    @Test
    fun startsWithTheLoginScreenOrTheMainScreen() {
        // Start-up alone must create the reminder channel and queue the unique "sync" work, before
        // any screen opens.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is PraecoApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("shift_reminders"))
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get()
        assertEquals(1, sync.size)
        assertFalse(sync[0].state.isFinished)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(login.findViewById<View>(R.id.login_button))
        // Without a session, the log-in screen stays and starts nothing, while the main screen
        // sends the user to log in; once signed in, the log-in screen forwards to the main screen
        // instead.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(LoginActivity::class.java.name, started(Robolectric.buildActivity(MainActivity::class.java).setup().get()).component?.className)
        server.login()
        assertEquals(MainActivity::class.java.name, started(Robolectric.buildActivity(LoginActivity::class.java).setup().get()).component?.className)
    }

    @Test
    fun goodCredentialsOpenTheMainScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(login, "anna", "lector1")
        // The log-in request runs in the background, so the test waits for the next activity
        // before checking it and the session.
        waitFor("the main screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(login).component?.className)
        assertTrue(Session.isLoggedIn)
        assertEquals("Anna Novak", Session.displayName)
    }

    @Test
    fun failedLoginsShowWhy() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.findViewById<TextView>(R.id.login_error)
        // A username of blanks is refused before any request, so the message is checked right
        // away, with no wait.
        submit(login, "  ", "lector1")
        assertEquals(login.getString(R.string.enter_credentials), shown(error))
        // A refusal from the server shows the server's own error text.
        submit(login, "anna", "wrong")
        waitFor("the refusal") { shown(error) == "Invalid credentials" }
        // With the server unreachable, correct credentials give the no-connection message and
        // leave no session.
        server.after()
        submit(login, "anna", "lector1")
        waitFor("no connection") { shown(error) == login.getString(R.string.no_connection) }
        assertFalse(Session.isLoggedIn)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun parseLoginRules() {
        // parseLogin rules: a 404 that is not JSON asks for a server update, while a 404 with a
        // JSON error shows that error.
        assertEquals("The server needs to be updated for this version of the app.", loginFailure(404, "<html>Not found</html>"))
        assertEquals("Gone", loginFailure(404, """{"error":"Gone"}"""))
        // A 200 answer without a token and a 500 answer that has a token both fail with the
        // generic message.
        assertEquals("Login failed. Please try again.", loginFailure(200, """{"ok":true,"user":{"id":1,"name":"A"}}"""))
        assertEquals("Login failed. Please try again.", loginFailure(500, """{"ok":true,"token":"t","user":{"id":1}}"""))
        // An empty name falls back to the username.
        val result = Api.parseLogin(200, """{"ok":true,"token":"t","user":{"id":7,"name":"","username":"anna"}}""")
        assertEquals("anna", result.name)
        assertEquals(7, result.userId)
    }

    @Test
    fun logOutAsksThenEndsTheSessionEverywhere() {
        server.login()
        val token = Session.token!!
        val userId = Session.userId
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // More than two texts on the main screen means its shift list has loaded, so the later
        // log-out does not race that load.
        waitFor("the shifts") { texts(main.findViewById(R.id.content)).size > 2 }
        shadowOf(main).clickMenuItem(R.id.action_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.log_out_confirm), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(Session.isLoggedIn)
        // The pool's three threads are held until the click's handler has cleared the session,
        // so the server's log-out always runs after that.
        val hold = CountDownLatch(1)
        repeat(3) { Background.run({ hold.await(10, TimeUnit.SECONDS) }, {}) }
        // Idling the main looper runs the click's handler, which clears the session and starts the
        // log-in screen, while the server's log-out is still held in the queue.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        hold.countDown()
        assertFalse(Session.isLoggedIn)
        val intent = started(main)
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        // The task is cleared so Back cannot return to the signed-in screens, and EXTRA_EXPIRED
        // stays false because the user chose to log out.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(intent.getBooleanExtra(LoginActivity.EXTRA_EXPIRED, false))
        waitFor("the server's log-out") { "logout anna" in server.output }
        // The old token is put back into the local session only; the server's refusal shows that
        // the log-out ended the token on the server as well.
        Session.save(token, userId, "")
        assertThrows(SessionExpiredException::class.java) { Api.get("/endpoints/ui/roster/index.php") }
    }

    @Test
    fun refusedTokenOnTheMainScreenLeadsToTheLoginNote() {
        server.login()
        // The token ends on the server while the local session still holds it, so the main
        // screen's first request is refused.
        Api.logout()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the log-in screen") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = started(main)
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(LoginActivity.EXTRA_EXPIRED, false))
        assertFalse(Session.isLoggedIn)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Opening the log-in screen with that intent shows the session-expired note in the error
        // field.
        assertEquals(login.getString(R.string.session_expired), shown(login.findViewById(R.id.login_error)))
    }

    @Test
    fun refusedTokenOnOtherScreensLeadsToLogin() {
        for (screen in listOf(MessageActivity::class.java, ProfileActivity::class.java, SettingsActivity::class.java)) {
            // Saved again for each screen, since the screen before has already cleared the
            // session.
            Session.save("bogus", 1, "Anna")
            val activity = Robolectric.buildActivity(screen).setup().get()
            waitFor("${screen.simpleName} to leave") { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = started(activity)
            assertEquals(LoginActivity::class.java.name, intent.component?.className)
            assertTrue(screen.simpleName, intent.getBooleanExtra(LoginActivity.EXTRA_EXPIRED, false))
            assertFalse(Session.isLoggedIn)
        }
    }

    @Test
    fun syncWorkerRefreshesTheSavedShiftsOnlyWhenLoggedIn() {
        // Without a session the worker still succeeds, but saves no shifts.
        assertEquals(ListenableWorker.Result.success(), syncWorker().doWork())
        assertNull(UpcomingStore.loadSaved())
        server.login()
        assertEquals(ListenableWorker.Result.success(), syncWorker().doWork())
        // Once signed in, a run publishes the current shifts and saves only the signed-in user's
        // shifts.
        assertTrue(UpcomingStore.current().isNotEmpty())
        assertTrue(UpcomingStore.loadSaved()!!.value.all { it.shift.lectorId == Session.userId })
    }

    private fun submit(login: LoginActivity, name: String, password: String) {
        login.findViewById<EditText>(R.id.username).setText(name)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.login_button).performClick()
    }

    /**
     * Gives null while the view is hidden, so a stale hidden message never counts as shown.
     */
    private fun shown(view: TextView) = if (view.visibility == View.VISIBLE) view.text.toString() else null

    private fun started(activity: Activity): Intent {
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Returns the message of the ApiException that parseLogin must throw; the assertion fails if
     * it returns instead.
     */
    private fun loginFailure(code: Int, text: String) =
        assertThrows(ApiException::class.java) { Api.parseLogin(code, text) }.message

    private fun syncWorker(): SyncWorker {
        val app = RuntimeEnvironment.getApplication()
        val wm = WorkManagerImpl.getInstance(app)
        val tasks = wm.workTaskExecutor
        // Built from the configuration, task executor and database of the app's own WorkManager
        // instance, so the worker can be constructed outside a scheduled run.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, tasks, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, tasks), WorkForegroundUpdater(wm.workDatabase, wm.processor, tasks)
        )
        return SyncWorker(app, params)
    }
}
