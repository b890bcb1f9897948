/*
 * Keeps the login token, user id and display name in private SharedPreferences so they outlive the
 * process. init must run before any other member, because prefs and app are lateinit.
 */
package net.ixnotix.praeco

import android.content.Context
import android.content.SharedPreferences

/** Token + identity persisted across process death. */
object Session {

    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("praeco_session", Context.MODE_PRIVATE)
    }

    val token: String? get() = prefs.getString("token", null)
    /**
     * Returns 0 when no id is stored.
     */
    val userId: Int get() = prefs.getInt("userId", 0)
    val displayName: String get() = prefs.getString("name", "") ?: ""

    /**
     * Counts as logged in only with a non-empty token and a positive id.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty() && userId > 0

    fun save(token: String, userId: Int, name: String) {
        prefs.edit().putString("token", token)
            .putInt("userId", userId)
            .putString("name", name)
            .apply()
    }

    fun setName(name: String) {
        prefs.edit().putString("name", name).apply()
    }

    /**
     * apply writes in the background; cached data, scheduled reminders and widgets are then reset
     * for the logged-out state.
     */
    fun clear() {
        prefs.edit().clear().apply()
        Repository.clear()
        Reminders.cancelAll(app)
        NextShiftWidget.updateAll(app)
    }
}
