/*
 * Action bound to a given activity: finishActivity finishes it.
 */
package app.core

import android.app.Activity

/**
 * Actions on the hosting activity that error screens attach to their buttons.
 */
internal object AppActions {
    fun finishActivity(activity: Activity) {
        activity.finish()
    }
}
