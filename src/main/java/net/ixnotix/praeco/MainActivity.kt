package net.ixnotix.praeco

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalDate

class MainActivity : AppCompatActivity() {

    private companion object {
        const val STATE_BACK_TAB = "readings_back_tab"
    }

    private lateinit var nav: BottomNavigationView

    // Set once we are leaving for the login screen, so expiry is handled only once.
    private var leaving = false

    // Date and return tab for the next opening of the readings tab.
    private var pendingReadingsDate: LocalDate? = null
    private var pendingBackTab: Int? = null

    // Tab that Back returns to while the readings tab is showing, if any.
    private var readingsBackTab: Int? = null

    private val readingsBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            readingsBackTab?.let { nav.selectedItemId = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Session.isLoggedIn) {
            goToLogin(expired = false)
            return
        }

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        // getInt returns 0 when the key is absent, so 0 means no back tab. onSaveInstanceState
        // writes the key only when a back tab exists.
        readingsBackTab = savedInstanceState?.getInt(STATE_BACK_TAB, 0)?.takeIf { it != 0 }
        readingsBack.isEnabled = readingsBackTab != null
        // The callback stays disabled unless there is a back tab, so Back behaves normally
        // otherwise.
        onBackPressedDispatcher.addCallback(this, readingsBack)

        nav = findViewById(R.id.bottom_nav)
        applyEdgeToEdge(this, findViewById(R.id.toolbar), nav)

        nav.setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.nav_schedule -> ScheduleFragment()
                // The pending date is used once; choosing the readings tab from the bar opens
                // today.
                R.id.nav_readings -> ReadingsFragment.newInstance(pendingReadingsDate ?: LocalDate.now())
                R.id.nav_roster -> RosterFragment()
                else -> MyShiftsFragment()
            }
            pendingReadingsDate = null
            // A back tab applies only when readings was opened through showReadings. Any other
            // selection clears it, and Back falls back to the default.
            val backTab = if (item.itemId == R.id.nav_readings) pendingBackTab else null
            readingsBackTab = backTab
            pendingBackTab = null
            readingsBack.isEnabled = backTab != null
            supportActionBar?.setTitle(titleFor(item.itemId))
            supportFragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .commit()
            true
        }

        // On first creation, selecting the tab runs the listener above, which adds the first
        // fragment and sets the title. On restore the listener is not run, so the title is set
        // in onRestoreInstanceState, once the bottom bar's selection is back.
        if (savedInstanceState == null) {
            nav.selectedItemId = R.id.nav_my_shifts
            askForNotificationPermission()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        supportActionBar?.setTitle(titleFor(nav.selectedItemId))
    }

    /** Opens the readings tab for [date]; Back then returns to the current tab. */
    fun showReadings(date: LocalDate) {
        pendingReadingsDate = date
        val current = nav.selectedItemId
        // Opening readings from readings keeps no back tab, so Back never returns to the same tab.
        pendingBackTab = if (current == R.id.nav_readings) null else current
        // The pending values must be set before this line, because the selection runs the listener
        // that reads them.
        nav.selectedItemId = R.id.nav_readings
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        readingsBackTab?.let { outState.putInt(STATE_BACK_TAB, it) }
    }

    private fun titleFor(itemId: Int): Int = when (itemId) {
        R.id.nav_roster -> R.string.tab_roster
        R.id.nav_schedule -> R.string.tab_schedule
        R.id.nav_readings -> R.string.tab_readings
        else -> R.string.tab_my_shifts
    }

    /**
     * registerForActivityResult must be called before the activity is started; a property
     * initializer meets that.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted or not */ }

    private fun askForNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Ask only when some reminder is enabled.
        if (!ReminderSettings.anyEnabled) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    private val profileEditor =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) recreate() // pick up a changed name
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_message -> startActivity(Intent(this, MessageActivity::class.java))
            R.id.action_profile -> profileEditor.launch(Intent(this, ProfileActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_logout -> confirmLogout()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Log out asks for confirmation, then clears the session and returns to the login screen.
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setMessage(R.string.log_out_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.log_out) { _, _ ->
                // Best effort: tell the server; the local log-out completes either way.
                val token = Session.token
                Background.run(task = { Api.logout(token) }, onResult = {})
                // The session is cleared at once, without waiting for the server call to finish.
                Session.clear()
                goToLogin(expired = false)
            }
            .show()
    }

    /**
     * Clears the session and sends the user back to the login screen with a note that
     * it expired.
     */
    fun onSessionExpired() {
        // Several expiries can arrive together; only the first one clears the session and
        // navigates.
        if (leaving) return
        Session.clear()
        goToLogin(expired = true)
    }

    private fun goToLogin(expired: Boolean) {
        // Set before leaving so that later onSessionExpired calls return early.
        leaving = true
        val intent = Intent(this, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_EXPIRED, expired)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}
