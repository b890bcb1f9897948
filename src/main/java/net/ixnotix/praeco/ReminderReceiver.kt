package net.ixnotix.praeco

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Receives an alarm broadcast and posts the notification. Runs synchronously in onReceive, which
 * is allowed for a broadcast and needs no coroutine.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = NotificationManagerCompat.from(context)
        // The reminder is dropped, not deferred; nothing re-arms it.
        if (!nm.areNotificationsEnabled()) return   // user has since turned notifications off

        // Every notification shares request code 0 and the same intent that opens MainActivity.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, Reminders.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shift)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("text")))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Matches Reminder.id, so a second post with the same id replaces the first. A missing
        // extra gives 0.
        nm.notify(intent.getIntExtra("id", 0), notification)
    }
}
