/*
 * Repeats a task on the main thread with one Runnable that reposts itself; pause and resume just
 * add or remove that Runnable from the handler queue.
 */
package util.timer.polling

import android.os.Handler
import android.os.Looper

/**
 * Runs [task] on the main looper every [intervalMs] milliseconds while resumed. It starts paused.
 */
class PollingTimer(private val intervalMs: Long, private val task: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var paused = true
    private val tick: Runnable = object : Runnable {
        override fun run() {
            task()
            // The next run is queued after task returns, so each gap is intervalMs plus the task's
            // own run time.
            handler.postDelayed(this, intervalMs)
        }
    }

    fun isPaused(): Boolean = paused

    fun pause() {
        paused = true
        handler.removeCallbacks(tick)
    }

    fun resume() {
        paused = false
        // Clearing first leaves a single queued tick when resume is called twice.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, intervalMs)
    }
}
