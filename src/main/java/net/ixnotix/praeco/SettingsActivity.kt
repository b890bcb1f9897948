/*
 * Settings screen that edits local reminder preferences, a server-side e-mail reminder flag and
 * access to a calendar feed. The notification switch and hours spinner write straight into
 * ReminderSettings and then call remindersChanged, which may ask for notification permission and
 * reschedules reminders in the background. The e-mail switch is first filled from the server, and
 * a local flag blocks saving until that read has finished, so setting its state from code never
 * posts back; a failed save reverts the switch. Both feed buttons fetch the current username over
 * the network before subscribing or copying.
 */
package net.ixnotix.praeco

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONObject

/**
 * 'Nastavení': připomínková oznámení, e-mailové připomínky, kalendářový odběr
 * a zásady ochrany osobních údajů.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Spinner positions map one to one onto this list, so position 2 stores 2 hours and position 0
     * turns the hour reminder off.
     */
    private val hourChoices = listOf(0, 1, 2, 3, 4)

    // Jednorázová žádost o právo posílat oznámení (Android 13+).
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdge(this, findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.settings)

        // Připomínková oznámení.
        val eveningBefore = findViewById<SwitchMaterial>(R.id.evening_before)
        // The stored value is applied before the listener is attached, so this initial set neither
        // saves nor reschedules.
        eveningBefore.isChecked = ReminderSettings.eveningBefore
        eveningBefore.setOnCheckedChangeListener { _, checked ->
            ReminderSettings.eveningBefore = checked; remindersChanged()
        }

        val hours = findViewById<Spinner>(R.id.hours_before)
        hours.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            hourChoices.map { n ->
                when (n) {
                    0 -> getString(R.string.reminder_off)
                    1 -> getString(R.string.reminder_hour)
                    else -> getString(R.string.reminder_hours, n)
                }
            })
        // A stored value missing from the list gives indexOf -1, which is raised to 0; for
        // example, a stored 6 shows the off entry.
        hours.setSelection(hourChoices.indexOf(ReminderSettings.hoursBefore).coerceAtLeast(0))
        hours.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?,
                                        position: Int, id: Long) {
                // The spinner can report the selection made above without any user action, and
                // this comparison keeps that from saving again and rescheduling.
                if (hourChoices[position] != ReminderSettings.hoursBefore) {
                    ReminderSettings.hoursBefore = hourChoices[position]
                    remindersChanged()
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // E-mailové připomínky.
        loadEmailReminder()

        // Zásady ochrany osobních údajů.
        findViewById<android.view.View>(R.id.privacy_policy).setOnClickListener {
            openPrivacyPolicy(this)
        }

        // Kalendářový odběr.
        findViewById<android.view.View>(R.id.feed_subscribe).setOnClickListener {
            withFeedUrl { subscribe(it) }
        }
        findViewById<android.view.View>(R.id.feed_copy).setOnClickListener {
            withFeedUrl { copy(it) }
        }
    }

    private fun loadEmailReminder() {
        val toggle = findViewById<SwitchMaterial>(R.id.email_reminder)
        val note = findViewById<android.widget.TextView>(R.id.email_reminder_note)
        var bound = false // během natahování stavu neposílat uložení zpátky

        toggle.setOnCheckedChangeListener { _, checked ->
            if (!bound) return@setOnCheckedChangeListener
            // Disabled while the request runs so a second change cannot be sent before the first
            // has answered; every outcome re-enables it in the callback.
            toggle.isEnabled = false
            val body = JSONObject().put("email_reminder", checked).toString()
            Background.run({
                val r = JSONObject(Api.postJson("/endpoints/ui/user/config.php", body))
                r.optBoolean("ok")
            }, { result ->
                toggle.isEnabled = true
                // getOrNull() is null when the request threw and false when the reply lacks a true
                // "ok", so both count as a failed save.
                if (result.getOrNull() != true) {
                    // zpět do stavu, ve kterém je to na serveru
                    bound = false
                    toggle.isChecked = !checked
                    bound = true
                    Toast.makeText(this, R.string.email_reminders_error, Toast.LENGTH_LONG).show()
                }
            })
        }

        Background.run({
            Parse.emailReminder(Api.get("/endpoints/ui/user/config.php?op=read"))
        }, { result ->
            result.onSuccess { pref ->
                toggle.isChecked = pref.enabled
                toggle.isEnabled = true
                showNote(
                    note, when {
                        !pref.available -> getString(R.string.email_reminders_unavailable)
                        !pref.hasEmail -> getString(R.string.email_reminders_no_address)
                        else -> null
                    }
                )
            }
            result.onFailure {
                // An expired session leaves this screen for login, while other errors only show
                // the note and leave the switch as it was.
                if (it is SessionExpiredException) expired() else showNote(
                    note, getString(R.string.email_reminders_load_error)
                )
            }
            // Set after success and failure alike, so changes the user makes later are saved even
            // when the initial read failed.
            bound = true
        })
    }

    private fun showNote(view: android.widget.TextView, text: String?) {
        view.text = text
        // Null or empty text hides the note, so a successful read with an address and availability
        // clears any earlier message.
        view.visibility = if (text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun expired() {
        Session.clear()
        startActivity(
            Intent(
                this,
                LoginActivity::class.java
            ).putExtra(LoginActivity.EXTRA_EXPIRED, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish(); return true
    }

    /** Změna přehledu: vyžádat právo na oznámení, přeplánovat aktuální termíny. */
    private fun remindersChanged() {
        // Je-li zapnutá nějaká připomínka a chybí právo oznámení, zeptáme se o něj.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ReminderSettings.anyEnabled &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission result is ignored, and rescheduling below runs whether or not
            // permission is granted.
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        Background.run({
            // The application context is passed because this work can still be running after the
            // activity has finished.
            Reminders.reschedule(applicationContext, UpcomingStore.current())
        }, { })
    }

    /** Adresa kalendářového odběru podle uživatelského jména; bez sítě ji nezjistíme. */
    private fun withFeedUrl(action: (String) -> Unit) {
        // The user is loaded again on every tap, so each tap needs the network: a load failure
        // shows the no-connection toast, and a null feedUrl result shows the unavailable toast.
        Background.run({ Repository.loadCurrentUser().username }, { result ->
            val url = result.getOrNull()?.let { CalendarLinks.feedUrl(it) }
            when {
                result.isFailure -> Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show()
                url == null -> Toast.makeText(this, R.string.feed_unavailable, Toast.LENGTH_LONG).show()
                else -> action(url)
            }
        })
    }

    /** Kopírování do schránky; návod na import ukáže dialog. */
    private fun copy(url: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // The label is only the clip description shown by the system; the URL is the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("Praeco calendar", url))
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.feed_copied_title)
            .setMessage(getString(R.string.feed_copied_body, url))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Otevře odkaz ve webcal: schématu, kalendářové appky si ho přivlastní samy.
     * Bez odpovídající appky odkaz jen zkopíruje.
     */
    private fun subscribe(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("https", "webcal")))
            )
        } catch (_: ActivityNotFoundException) {
            // With no app that handles webcal links, the URL is copied instead and the import
            // instructions dialog is shown.
            copy(url)
        }
    }
}
