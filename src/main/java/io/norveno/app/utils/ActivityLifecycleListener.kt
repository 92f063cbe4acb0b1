package io.norveno.app.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells foreground from background by the activities started since registration: the app goes
 * to the background when the last of them stops, and the next resume reports fromBackground.
 * Activities started before registration are not counted.
 */
open class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    private val started = HashSet<Int>()
    private var wentBackground = false

    fun isInForeground(): Boolean = started.isNotEmpty()
    open fun onAppGoBackground() {}
    open fun onResumedActivity(activity: Activity, fromBackground: Boolean) {}

    override fun onActivityStarted(activity: Activity) { started.add(System.identityHashCode(activity)) }
    override fun onActivityResumed(activity: Activity) {
        val fromBackground = wentBackground
        wentBackground = false
        onResumedActivity(activity, fromBackground)
    }
    override fun onActivityStopped(activity: Activity) {
        if (started.remove(System.identityHashCode(activity)) && started.isEmpty()) {
            wentBackground = true
            onAppGoBackground()
        }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
