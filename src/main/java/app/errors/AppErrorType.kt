/*
 * Describes each full-screen error condition as an enum constant. Each constant holds its fragment
 * tag, its icon, title, message and button resources, a test on App and a click action.
 * checkErrorFragments tests the constants in the order INSOLVENT, BANNED, UNAUTHORIZED. A resource
 * id of zero means the value is absent.
 */
package app.errors

import android.view.View
import app.core.AppActions
import io.norveno.app.R
import io.norveno.app.models.App
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.ViewUtils

/**
 * The tag names the fragment in the fragment manager, so each constant needs a distinct tag for
 * checkErrorFragments to find and remove its screen.
 */
enum class AppErrorType constructor(
        private val tag : String,
        private val iconRes : Int,
        private val titleRes : Int,
        private val messageWithAppNameRes : Int,
        private val messageRes : Int,
        private val buttonTextRes : Int,
        private val appFilter : (App) -> Boolean,
        private val buttonAction : (View) -> Unit,
        private val fragmentFactory : () -> BaseErrorFragment = ErrorFragmentFactory
) {
    /**
     * INSOLVENT is the only constant with a message that takes the app name; when the name is
     * null, ErrorFragment shows the all-apps message instead.
     */
    INSOLVENT (
            tag = "InsolventAppFragment",
            iconRes = R.drawable.pic_warning,
            titleRes = R.string.ooops,
            messageWithAppNameRes = R.string.app_xxx_insolvent_message,
            messageRes = R.string.app_all_insolvent_message,
            buttonTextRes = R.string.check_now__cap,
            appFilter = InsolventAppCheck,
            buttonAction = InsolventLinkAction
    ),
    /**
     * The button finishes the host activity through FinishActivityAction.
     */
    BANNED (
            tag = "BannedAppFragment",
            iconRes = R.drawable.pic_warning,
            titleRes = R.string.you_have_been_banned,
            messageWithAppNameRes = 0,
            messageRes = R.string.if_you_believe_this_is_an_error_contact_us_immediately,
            buttonTextRes = R.string.contact_us_caps,
            appFilter = BannedAppCheck,
            buttonAction = FinishActivityAction
    ),
    /**
     * A buttonTextRes of zero makes ErrorFragment hide the button, so NoOpViewAction is never
     * attached as a listener.
     */
    UNAUTHORIZED (
            tag = "UnauthorizedUserFragment",
            iconRes = R.drawable.pic_road_closure,
            titleRes = R.string.unauthorized,
            messageWithAppNameRes = 0,
            messageRes = R.string.you_do_not_have_permissions_to_access_conversations_and_customers_please_contact_your_admin_to_upgrade_your_privileges,
            buttonTextRes = 0,
            appFilter = NoConversationsPermissionCheck,
            buttonAction = NoOpViewAction
    );
    internal fun getTag() : String = this.tag
    internal fun getMessageWithAppNameRes() : Int = this.messageWithAppNameRes
    internal fun getMessageRes() : Int = this.messageRes
    internal fun getIconRes() : Int = this.iconRes
    internal fun getTitleRes() : Int = this.titleRes
    internal fun getAppFilter(): (App) -> Boolean = this.appFilter
    internal fun getButtonTextRes(): Int = this.buttonTextRes
    internal fun getButtonAction(): (View) -> Unit = this.buttonAction
    internal fun getFragmentFactory() : () -> BaseErrorFragment = this.fragmentFactory
    /**
     * Builds a new ErrorFragment on each call, so every added screen gets its own instance.
     */
    private object ErrorFragmentFactory : () -> BaseErrorFragment.ErrorFragment {
        override fun invoke() : BaseErrorFragment.ErrorFragment = BaseErrorFragment.ErrorFragment()
    }
    private object BannedAppCheck : (App) -> Boolean {
        override fun invoke(it : App) : Boolean = it.isBanned
    }
    private object InsolventAppCheck : (App) -> Boolean {
        override fun invoke(it : App) : Boolean = it.isInsolvent
    }
    private object NoConversationsPermissionCheck : (App) -> Boolean {
        /**
         * Matches apps without the conversations permission by negating the granted flag.
         */
        override fun invoke(it : App) : Boolean = it.isGrantedPermissionConversations.not()
    }
    private object NoOpViewAction : (View) -> Unit {
        override fun invoke(@Suppress("UNUSED_PARAMETER") it : View) {}
    }
    private object FinishActivityAction : (View) -> Unit {
        /**
         * Does nothing when ActivityUtils.getActivity returns null for the clicked view.
         */
        override fun invoke(it : View) { ActivityUtils.getActivity(it)?.let { AppActions.finishActivity(it) } }
    }
    private object InsolventLinkAction : (View) -> Unit {
        override fun invoke(it : View) {
            val activity = ActivityUtils.getActivity(it)
            if (activity != null) {
                // Uses the session's current app id, not the App that was tested; a null app,
                // session, urls or URL at any step skips opening.
                Session.currentApp?.appId?.let {
                    Session.current?.urls?.getInsolvent(it)?.let {
                        ViewUtils.openUrl(activity, it)
                    }
                }
            }
        }
    }
}
