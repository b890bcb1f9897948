package net.ixnotix.praeco

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Tiny background executor. Calls run on a pool thread and deliver
 * their result (or exception) back on the main thread.
 */
object Background {
    /**
     * At most three jobs run at once; further calls queue.
     */
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun <T> run(task: () -> T, onResult: (Result<T>) -> Unit) {
        pool.execute {
            // Exceptions from task are captured and delivered as a failed Result, so they never
            // escape on the pool thread.
            val result = runCatching(task)
            main.post { onResult(result) }
        }
    }
}
