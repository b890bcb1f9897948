/*
 * Lets the user write a subject and body and post them as JSON to the coordinators endpoint, above
 * an info text fetched from the same endpoint. onCreate binds the views, wires the send button and
 * starts loadInfo. Both network calls run through Background.run, whose result callback updates
 * the views. A SessionExpiredException from either call clears the session and returns to login,
 * and any other failure shows a status line.
 */
package net.ixnotix.praeco

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Write a message to the coordinators.
 */
class MessageActivity : AppCompatActivity() {

    private lateinit var subject: TextInputEditText
    private lateinit var body: TextInputEditText
    private lateinit var send: MaterialButton
    private lateinit var status: TextView
    private lateinit var info: TextView
    private lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        applyEdgeToEdge(this, findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.message_coordinators)

        subject = findViewById(R.id.subject)
        body = findViewById(R.id.body)
        send = findViewById(R.id.send)
        status = findViewById(R.id.status)
        info = findViewById(R.id.info)
        progress = findViewById(R.id.progress)

        send.setOnClickListener { send() }

        loadInfo()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadInfo() {
        // optString yields an empty string for a missing key, so the prefix line appears only when
        // the server sent a non-empty prefix, and a no-reply note replaces the reply-to line when
        // none was given.
        Background.run({ JSONObject(Api.get("/endpoints/ui/coordinators/index.php")) }) { result ->
            result.onSuccess { resp ->
                val prefix = resp.optString("prefix")
                val from = resp.optString("reply_to")
                info.text = buildString {
                    append(getString(R.string.message_info))
                    if (prefix.isNotEmpty()) append("\n").append(getString(R.string.message_info_prefix, prefix))
                    append("\n")
                    append(if (from.isNotEmpty()) getString(R.string.message_replies_to, from) else getString(R.string.message_no_reply_address))
                }
            }
            result.onFailure { e ->
                if (e is SessionExpiredException) expired() else showStatus(errorText(e), error = true)
            }
        }
    }

    private fun send() {
        // Both fields are trimmed, so whitespace-only input counts as empty and no request is
        // sent.
        val s = subject.text.toString().trim()
        val b = body.text.toString().trim()
        if (s.isEmpty() || b.isEmpty()) {
            showStatus(getString(R.string.message_need_both), error = true)
            return
        }
        val json = JSONObject().put("subject", s).put("body", b).toString()
        // The button stays disabled while the request runs so a second tap cannot post twice, and
        // the callback re-enables it before reading the result.
        send.isEnabled = false
        progress.visibility = View.VISIBLE
        showStatus(null)
        Background.run({ JSONObject(Api.postJson("/endpoints/ui/coordinators/index.php", json)) }) { result ->
            send.isEnabled = true
            progress.visibility = View.GONE
            result.onSuccess { resp ->
                if (resp.optBoolean("ok")) {
                    Toast.makeText(this, R.string.message_sent, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    showStatus(resp.optString("error").ifEmpty { getString(R.string.err_save_failed) }, error = true)
                }
            }
            result.onFailure { e ->
                if (e is SessionExpiredException) expired() else showStatus(errorText(e), error = true)
            }
        }
    }

    /**
     * An ApiException's message is shown as it is, or empty if it is null; any other throwable is
     * reported as lost connectivity.
     */
    private fun errorText(e: Throwable): String = when (e) {
        is ApiException -> e.message ?: ""
        else -> getString(R.string.no_connection)
    }

    private fun showStatus(text: String?, error: Boolean = false) {
        status.text = text
        status.setTextColor(if (error) 0xFFB00020.toInt() else getColor(R.color.praeco_text_muted))
        // Null or empty text hides the line, so showStatus(null) clears an earlier error.
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun expired() {
        Session.clear()
        // The clear-task flags leave login as the only activity, so Back cannot return to this
        // screen.
        startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_EXPIRED, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
