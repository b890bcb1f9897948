/*
 * At process start this stores the application in instance, initializes Session, registers the
 * reminders notification channel and schedules the periodic sync worker.
 */
package net.ixnotix.praeco

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Application class; exposes the process-wide instance. */
class PraecoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before everything else so later code reading instance finds it set. Reading it
        // before onCreate throws UninitializedPropertyAccessException.
        instance = this
        Session.init(this)

        // Runs on every start. Creating a channel whose ID already exists does not reset the
        // user's settings for it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                Reminders.CHANNEL_ID,
                getString(R.string.channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        // Schedule the periodic background sync.
        SyncWorker.schedule(this)
    }

    companion object {
        lateinit var instance: PraecoApp
            private set
    }
}
