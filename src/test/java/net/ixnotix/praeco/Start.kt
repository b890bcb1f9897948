/*
 * Opens the login screen, types a stub user's credentials and taps log in, then builds the main
 * screen and prints the visible texts of both screens to standard output. It is run by hand rather
 * than as a check, and asserts nothing beyond the waits.
 */
package net.ixnotix.praeco

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): the launcher activity under Robolectric against the stand-in, printing
 * what the screens show. Not part of the test suite.
 */
@RunWith(PraecoTestRunner::class)
class Start {
    @get:Rule val server = StubServer()

    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(launcher)
        launcher.findViewById<EditText>(R.id.username).setText("anna")
        launcher.findViewById<EditText>(R.id.password).setText("lector1")
        launcher.findViewById<android.view.View>(R.id.login_button).performClick()
        // A started activity shows the login succeeded; Robolectric does not launch it, so the
        // main screen is built separately below.
        waitFor("log-in") { shadowOf(launcher).nextStartedActivity != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // More than two texts under the content view means the shift rows have loaded.
        waitFor("the shifts") { texts(main.findViewById(R.id.content)).size > 2 }
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        // Blank texts are dropped so empty labels print no empty lines.
        texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println(it) }
    }
}
