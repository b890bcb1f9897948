package net.ixnotix.praeco

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts upcoming lector shifts into alarms.
 *
 * Each reminder is scheduled with [AlarmManager.setAndAllowWhileIdle] as an RTC wakeup alarm.
 *
 * Every call wipes and re-adds the whole set: no per-shift diffing, and changing a setting
 * reschedules everything. The scheduled set is stored so it can be cancelled or re-armed later.
 */
object Reminders {

    const val CHANNEL_ID = "shift_reminders"
    private const val PREFS = "praeco_reminders"

    /**
     * All three public calls read and rewrite the same stored list; the lock keeps them from
     * interleaving.
     */
    @Synchronized
    fun reschedule(context: Context, shifts: List<UpcomingShift>) {
        // Only alarms in the stored list can be cancelled, so this must run first or alarms for
        // removed shifts keep firing.
        cancelAll(context)
        if (!ReminderSettings.anyEnabled) return
        val due = ReminderPlan.plan(
            shifts, ReminderSettings.eveningBefore, ReminderSettings.hoursBefore,
            System.currentTimeMillis(),
        )
        due.forEach { schedule(context, it) }
        // The stored set is what cancelAll and rearm work from, so it must match what was just
        // scheduled.
        save(context, due)
    }

    /** Re-arm from the last computed plan — recorded at [reschedule] time, not recomputed. */
    @Synchronized
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        // Reminders whose time has passed are dropped, not fired late.
        val due = load(context).filter { it.at > now }
        due.forEach { schedule(context, it) }
        save(context, due)
    }

    @Synchronized
    fun cancelAll(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        // pending() rebuilds a matching PendingIntent from the same id and receiver. Extras don't
        // affect matching, so cancel finds the scheduled alarm.
        load(context).forEach { am.cancel(pending(context, it)) }
        save(context, emptyList())
    }

    private fun schedule(context: Context, reminder: Reminder) {
        val am = context.getSystemService(AlarmManager::class.java)
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, pending(context, reminder))
    }

    private fun pending(context: Context, reminder: Reminder): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra("id", reminder.id)
            .putExtra("title", reminder.title)
            .putExtra("text", reminder.text)
        // The id as request code keeps each reminder a separate PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes the extras when an id is reused.
        return PendingIntent.getBroadcast(
            context, reminder.id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun save(context: Context, reminders: List<Reminder>) {
        val array = JSONArray()
        reminders.forEach {
            array.put(JSONObject().put("id", it.id).put("at", it.at)
                .put("title", it.title).put("text", it.text))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("list", array.toString()).apply()
    }

    private fun load(context: Context): List<Reminder> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("list", null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            Reminder(o.getInt("id"), o.getLong("at"), o.getString("title"), o.getString("text"))
        }
    }
}
