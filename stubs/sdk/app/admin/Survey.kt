// Stand-in for the support-chat SDK's survey (app.admin.Survey), shown by SurveyDialogFragment.
package app.admin

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Survey(val title: String?) : Parcelable
