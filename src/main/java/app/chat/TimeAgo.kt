/*
 * Keeps TextViews showing elapsed time since a timestamp in words and refreshes them on the main
 * thread's Handler. The object itself is the list of active updaters, guarded by locking on the
 * object. schedule cancels any updater already tied to the view, registers a new one and runs it
 * at once. Each run picks a unit from the elapsed seconds, sets a plural string, and either
 * reposts itself or, from days upward, renders once and leaves the list.
 */
package app.chat

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.annotation.PluralsRes
import io.norveno.app.R
import java.lang.ref.WeakReference

internal object TimeAgo : ArrayList<TimeAgo.Updater>() {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds the view only weakly, so a discarded view can be collected; once it is gone, render
     * does nothing.
     */
    class Updater(view: TextView, private val timestamp: Long, private val style: TimeAgoStyle) : WeakReference<TextView>(view), Runnable {

        private var stopped: Boolean = false

        // delay is in seconds; the default of -1 marks a final render that stops the updater
        // instead of reposting it.
        private fun render(unit: TimeAgoUnit, value: Long, delay: Long = -1) {
            get()?.run {
                // The count serves both to choose the plural form and as the format argument.
                text = resources.getQuantityString(unit.resourceFor(this@Updater.style), value.toInt(), value)
                if (delay != -1L) {
                    TimeAgo.handler.postDelayed(this@Updater, delay*1000)
                } else {
                    TimeAgo.run {
                        // Same lock as schedule and cancel, so removal cannot interleave with
                        // their list changes.
                        synchronized(this) {
                            TimeAgo.remove(this@Updater)
                            this@Updater.stopped = true
                        }
                    }
                }
            }
        }

        fun setStopped(stopped: Boolean) {
            this.stopped = stopped
        }

        override fun run() {
            // A stopped updater may still be queued; this drops any other pending posts of it.
            if(this.stopped) {
                handler.removeCallbacks(this)
                return
            }

            (System.currentTimeMillis()/1000 - timestamp).coerceAtLeast(0).let { delta ->

                when {
                    // Elapsed whole seconds, clamped to 0 for future timestamps. 59 s shows
                    // seconds and rechecks in 5 s; 3700 s is 61 minutes, so it shows 1 hour and
                    // rechecks in 30 minutes. From one day on there is no recheck: 25 h gives days
                    // 1, shown as 2; 20 days gives 21/7 = 3 weeks; 40 days gives 41/30 = 1 month;
                    // 400 days gives 401/365 = 1 year.
                    delta < 60 ->
                        render(TimeAgoUnit.SECONDS, delta, 5)

                    (delta/60).let { min -> min < 60 } ->
                        render(TimeAgoUnit.MINUTES, delta/60, 30)

                    (delta/60/60).let { h -> h < 24 } ->
                        render(TimeAgoUnit.HOURS, delta/60/60, 30*60)

                    (delta/60/60/24).let { days -> days < 14 } ->
                        render(TimeAgoUnit.DAYS, 1 + delta/60/60/24)

                    (delta/60/60/24).let { days -> days < 31 } ->
                        render(TimeAgoUnit.WEEKS, (1 + (delta/60/60/24))/7)

                    (delta/60/60/24).let { days -> days < 365 } ->
                        render(TimeAgoUnit.MONTHS, (1 + (delta/60/60/24))/30)

                    else ->
                        render(TimeAgoUnit.YEARS, (1 + (delta/60/60/24))/365)
                }
            }
        }

    }

    /**
     * Chooses which of each unit's two plural resources is used.
     */
    enum class TimeAgoStyle {
        SHORT,
        EXTENDED
    }

    enum class TimeAgoUnit(@PluralsRes private val shortRes: Int,
                           @PluralsRes private val extendedRes: Int) {
        SECONDS(R.plurals.timeago__XX_sec_ago, R.plurals.timeago__XX_sec_ago__extended),
        MINUTES(R.plurals.timeago__XX_min_ago, R.plurals.timeago__XX_min_ago__extended),
        HOURS(R.plurals.timeago__XX_hours_ago, R.plurals.timeago__XX_hours_ago__extended),
        DAYS(R.plurals.timeago__XX_days_ago, R.plurals.timeago__XX_days_ago__extended),
        WEEKS(R.plurals.timeago__XX_weeks_ago, R.plurals.timeago__XX_weeks_ago__extended),
        MONTHS(R.plurals.timeago__XX_months_ago, R.plurals.timeago__XX_months_ago__extended),
        YEARS(R.plurals.timeago__XX_years_ago, R.plurals.timeago__XX_years_ago__extended);

        @PluralsRes
        fun resourceFor(style: TimeAgoStyle) = when(style) {
            TimeAgoStyle.SHORT -> shortRes
            TimeAgoStyle.EXTENDED -> extendedRes
        }
    }

    /**
     * Callers hold the lock; matches by view identity, and stopping plus removing callbacks
     * ensures a queued run exits without rendering.
     */
    private fun cancelFor(view: TextView) {
        this.asSequence().filter { it.get() === view }.firstOrNull()?.let {
            this.remove(it)
            it.setStopped(true)
            handler.removeCallbacks(it)
        }
    }

    /**
     * The first render runs synchronously on the caller's thread after the lock is released; later
     * renders come from the main-thread Handler.
     */
    fun schedule(view: TextView, timestamp: Long, style: TimeAgoStyle) {
        synchronized(this) {
            cancelFor(view)
            Updater(view, timestamp, style).also { add(it) }
        }.run()
    }

    fun cancel(view: TextView) {
        synchronized(this){
            cancelFor(view)
        }
    }
}
