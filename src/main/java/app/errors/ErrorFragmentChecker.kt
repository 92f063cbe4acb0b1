package app.errors

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.norveno.app.R
import io.norveno.app.models.App
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils

/**
 * Shows the error screen of the first error type that applies to [app] and stops there.
 * Error screens that no longer apply are removed; when none applies, [onSuccess] is called.
 */
internal fun <FA> FA.checkErrorFragments(
        onSuccess : (FA) -> Unit = NoOpFragmentAction,
        app : App? = Session.currentApp
) where FA : FragmentActivity {
    // Array order sets priority: an app that is both insolvent and banned shows INSOLVENT.
    for(errorType in arrayOf(AppErrorType.INSOLVENT, AppErrorType.BANNED, AppErrorType.UNAUTHORIZED)) {
        // A null app matches no type, so every error screen is removed and onSuccess runs.
        if(app != null && errorType.getAppFilter()(app)) {
            var errorFragment = this.supportFragmentManager.findFragmentByTag(errorType.getTag())
            // A matching BaseErrorFragment that is added is kept and only its texts refreshed;
            // anything else under the tag is replaced by a new screen.
            if(errorFragment is BaseErrorFragment && errorFragment.isAdded) {
                errorFragment.setToolbarTitle(app.name, errorType)
                return
            } else {
                errorFragment?.let { ActivityUtils.removeFragment(this,it) }
                errorFragment = errorType.getFragmentFactory().invoke()
                val bundle = Bundle().apply {
                    this.putString("app_name", app.name)
                    this.putSerializable("errorFragmentType", errorType)
                }
                errorFragment.arguments = bundle
                this.supportFragmentManager.beginTransaction()
                        .add(R.id.activity_main_and_errors_container, errorFragment, errorType.getTag())
                        .commit()
                // Later types are not checked, so their screens are not removed on this pass.
                return
            }
        } else {
            ActivityUtils.removeFragmentByTag(this, errorType.getTag())
        }
    }
    onSuccess(this)
}

private object NoOpFragmentAction : (FragmentActivity) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") fragmentActivity : FragmentActivity) {}
}
