/*
 * Shows at most one survey dialog over an activity and dismisses it by its fragment tag. A flag in
 * SurveyDialogFragment.state, guarded by its lock, is reserved before anything else and released
 * here only when nothing gets shown. Dismissal does not touch the flag.
 */
package app.resources2.survey

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.admin.Survey

internal fun Activity.showClySurveyDialog(survey : Survey) {
    // check and reserve the flag in one step, so a second caller gives up
    synchronized(SurveyDialogFragment.state.lock) {
        if (SurveyDialogFragment.state.showing) {
            return
        }
        SurveyDialogFragment.state.showing = true
    }

    val fragmentManager = (this as? FragmentActivity)?.supportFragmentManager
    if (fragmentManager != null) {
        // A fragment under this tag whose dialog is still visible means a survey is on screen, so
        // the code falls through and releases the flag.
        val dialog = (fragmentManager.findFragmentByTag("io.norveno.dialogfragment.ClySurveyDialog") as? DialogFragment)?.dialog
        if (dialog == null || !dialog.isShowing) {
            // The survey goes in as a Parcelable argument, and the flag stays set after this
            // return.
            SurveyDialogFragment().apply { this.arguments = Bundle().apply { this.putParcelable("ClySurveyDialog", survey) } }.show(fragmentManager.beginTransaction().apply { this.addToBackStack(null) }, "io.norveno.dialogfragment.ClySurveyDialog")
            return
        }
    }

    // nothing was shown: release the flag
    synchronized(SurveyDialogFragment.state.lock) {
        SurveyDialogFragment.state.showing = false
    }
}

internal fun Activity.dismissClySurveyDialog() {
    ((this as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag("io.norveno.dialogfragment.ClySurveyDialog") as? DialogFragment)?.dismiss()
}
