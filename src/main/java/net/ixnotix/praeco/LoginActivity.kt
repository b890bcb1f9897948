/*
 * Shows the login form, or goes straight to the main screen when a session already exists.
 * onCreate wires the button and the keyboard's done action to attemptLogin. attemptLogin checks
 * the fields, then runs the login request and the session save through Background.run, with
 * setBusy toggling the button and spinner around it. Success replaces this screen with
 * MainActivity; failure writes a message to the error view, which the next attempt hides again.
 */
package net.ixnotix.praeco

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    companion object {
        // Set when the session expired; the login screen then shows a note saying so.
        const val EXTRA_EXPIRED = "expired"
    }

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var button: Button
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check runs before setContentView, so a logged-in user never inflates the layout and
        // the lateinit views stay unset, which this path never touches.
        if (Session.isLoggedIn) {
            openMain()
            return
        }

        setContentView(R.layout.activity_login)
        applyEdgeToEdge(this)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        button = findViewById(R.id.login_button)
        progress = findViewById(R.id.login_progress)
        error = findViewById(R.id.login_error)

        // This runs after the views are bound, because showError writes to the error view.
        if (intent.getBooleanExtra(EXTRA_EXPIRED, false)) {
            showError(getString(R.string.session_expired))
        }

        findViewById<View>(R.id.privacy_link).setOnClickListener { openPrivacyPolicy(this) }

        button.setOnClickListener { attemptLogin() }

        // The keyboard "done" action submits, same as tapping Log in.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }
    }

    private fun attemptLogin() {
        val name = username.text.toString().trim()
        // Only the name is trimmed; the password is sent exactly as typed.
        val pass = password.text.toString()

        // Empty fields are caught before any request.
        if (name.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.enter_credentials))
            return
        }

        setBusy(true)
        // Session.save runs inside the task, so a failure in either the request or the save
        // arrives as a failed result.
        Background.run(
            task = {
                val result = Api.login(name, pass)
                Session.save(result.token, result.userId, result.name)
            },
            onResult = { result ->
                setBusy(false)
                if (result.isSuccess) {
                    openMain()
                } else {
                    val e = result.exceptionOrNull()
                    // Server errors show their own message; anything else counts as no connection.
                    val message = when (e) {
                        is ApiException -> e.message ?: ""
                        else -> getString(R.string.no_connection)
                    }
                    showError(message)
                }
            }
        )
    }

    private fun setBusy(busy: Boolean) {
        button.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        // The error is hidden only when busy, so an error that onResult shows after setBusy(false)
        // stays visible.
        if (busy) error.visibility = View.GONE
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes this screen, so Back from the main screen does not return here.
        finish()
    }
}
