package net.ixnotix.praeco

import android.content.Context

/**
 * The lector-shift reminder preferences, shared across the app.
 */
object ReminderSettings {

    /**
     * Separate file from "praeco_reminders", which holds the scheduled alarm list.
     */
    private fun prefs() =
        PraecoApp.instance.getSharedPreferences("praeco_settings", Context.MODE_PRIVATE)

    /** "Evening before" reminder — on by default. */
    var eveningBefore: Boolean
        get() = prefs().getBoolean("eveningBefore", true)
        set(v) { prefs().edit().putBoolean("eveningBefore", v).apply() }

    /**
     * N hours before the shift starts. 2 hours by default, 0 = off.
     */
    var hoursBefore: Int
        get() = prefs().getInt("hoursBefore", 2)
        set(v) { prefs().edit().putInt("hoursBefore", v).apply() }

    /**
     * When false, Reminders.reschedule cancels everything and schedules nothing.
     */
    val anyEnabled: Boolean get() = eveningBefore || hoursBefore > 0
}
