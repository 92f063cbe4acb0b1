/*
 * Shows a survey's title with an OK button. showing and lock live in the companion, so all
 * instances share one flag, which is cleared under the lock on dismissal.
 */
package app.resources2.survey

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.admin.Survey

/** Shows the survey given under "ClySurveyDialog"; dismissing it frees the one-survey-at-a-time flag. */
internal class SurveyDialogFragment : DialogFragment() {
    companion object state {
        val lock = Any()
        var showing = false
    }

    /**
     * A missing survey leaves the title empty; requireArguments throws if no arguments were set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getParcelable<Survey>("ClySurveyDialog")?.title)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        synchronized(lock) { showing = false }
    }
}
