package net.ixnotix.praeco

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-arms the stored reminder alarms after a device restart. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Reminders.rearm(context)
    }
}
