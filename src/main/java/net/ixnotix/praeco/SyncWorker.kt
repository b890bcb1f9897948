package net.ixnotix.praeco

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background refresh of the shift + reading cache so data is current even when
 * the app hasn't been opened.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Logged-out runs report success rather than retry, because retrying cannot succeed until
        // someone logs in.
        if (!Session.isLoggedIn) return Result.success()
        return try {
            val upcoming = Repository.myUpcomingShifts(true).value
            // Only the first five distinct shift dates get readings prefetched, which bounds each
            // run however many shifts there are.
            val dates = upcoming.map { it.date }.distinct().take(5)
            Repository.prefetchReadings(dates)
            Result.success()
        } catch (_: SessionExpiredException) {
            // An expired session keeps failing until the user logs in again, so don't retry.
            Result.success()
        } catch (_: Exception) {
            // Any other failure is treated as transient, so WorkManager runs it again with
            // backoff.
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an existing "sync" schedule untouched, so calling this on every launch
            // does not restart the six-hour interval.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
