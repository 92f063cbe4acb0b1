/*
 * Models API error payloads and turns them into messages for the user. Gson fills ErrorRx.error
 * from a response, and its code, status_code and message then drive the classification checks. The
 * fixed singletons carry preset combinations of the same three values. The companion helpers
 * resolve a message, falling back to a string resource when the error or its message is null. They
 * then show that message as a snackbar or a toast. Only showErrorSnackbar holds back the
 * insolvent, banned and unauthorized cases.
 */
package io.norveno.app.http.response

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.R
import io.norveno.app.activity.MainActivity

@Keep
internal class ErrorRx
{
    // The declared type is EmptyError, so parsing only ever produces that class and never one of
    // the object singletons.
    @Expose @SerializedName(value = "error") var error: Error.EmptyError? = null
        private set

    @Keep
    sealed class Error private constructor(@Expose @SerializedName(value = "code") private val code:Int,
                                          @Expose @SerializedName(value = "status_code") private val status_code:Int,
                                          @Expose @SerializedName(value = "message") internal var message:String?)
    {
        internal object GenericError: Error(0, 0, "An error occours, please try again")
        internal object SubscriptionExpiredError: Error(CODE_APP_INSOLVENT, STATUSCODE_UNAUTHORIZED,"Subscription is expired, please contact service.example")
        internal object AppBannedError: Error(CODE_APP_BANNED, STATUSCODE_UNAUTHORIZED,"App has been banned, if you feel there has been a mistake, please contact us")
        /**
         * Status 401 makes isAuthError true, but code 1 alone does not make
         * isUserUnauthorizedError true, because that check needs status 403.
         */
        internal object UnauthorizedError: Error(CODE_USER_UNAUTHORIZED, STATUSCODE_AUTH_ERROR,"An error occours, please try again")
        /**
         * Its message starts as null, so getErrorMessage falls back to the resource unless the
         * JSON supplies a message.
         */
        internal class EmptyError protected constructor(): Error(0, 0, null)
        /**
         * Uses -1 for both numbers, so none of the classification checks match it.
         */
        object NeedLoginError: Error(-1,-1, "Need to log in first")

        companion object
        {
            private const val CODE_APP_INSOLVENT = 17
            private const val CODE_APP_BANNED = 666
            private const val CODE_USER_UNAUTHORIZED = 1
            private const val STATUSCODE_UNAUTHORIZED = 403
            private const val STATUSCODE_AUTH_ERROR = 401

            private object DismissClickListener:View.OnClickListener {override fun onClick(view: View?) {}}


            // The fallback covers both a null error and an error whose message is null, such as an
            // EmptyError parsed without a message.
            internal fun getErrorMessage(context: Context, error: Error?): String = error?.message ?: context.getString(R.string.an_error_occurs_please_try_again)

            internal fun showErrorSnackbar(activity: Activity?, anchorView: View, error: Error?) {
                // Nothing is shown outside MainActivity, for a null error, or for status 403 with
                // code 17, 666 or 1; a 401 error is still shown.
                if (activity is MainActivity
                        && error != null
                        && !error.isAppInsolventError()
                        && !error.isAppBannedError()
                        && !error.isUserUnauthorizedError()) {

                    // When showSnackbar returns null, the let block is skipped and no colour,
                    // action or show call is applied.
                    activity.showSnackbar(anchorView, getErrorMessage(activity, error), Snackbar.LENGTH_INDEFINITE)?.let { snackbar->
                        snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.malibu))
                        // The listener does nothing because a Snackbar dismisses itself when its
                        // action is clicked, so OK only closes it.
                        snackbar.setAction(android.R.string.ok, DismissClickListener)
                        snackbar.show()
                    }
                }
            }

            // Unlike showErrorSnackbar, this shows every error, null included with the fallback
            // text, and swallows any exception thrown while building or showing it.
            internal fun showSnackbar (context: Context?, snackbarParent: View, error: Error?, actionClick: (View)->Unit = {}) {
                try {
                    context?.let { context->
                        Snackbar.make(snackbarParent, Error.getErrorMessage(context, error), Snackbar.LENGTH_INDEFINITE)
                        .apply {
                            this.setActionTextColor(ContextCompat.getColor(context, R.color.malibu))
                            this.setAction(android.R.string.ok, actionClick)
                        }
                        .show()
                    }
                } catch (ignored: Exception) {}
            }

            // Shows nothing when either argument is null; the toast uses the application context,
            // while the message is resolved with the context passed in.
            internal fun showToast(context: Context?, error: Error?) {
                context?.let { context-> error?.let { error->
                    Toast.makeText(context.applicationContext, getErrorMessage(context, error), Toast.LENGTH_SHORT).show()
                } }
            }
        }

        /**
         * For example, status_code 403 with code 17 is insolvent, and 403 with code 666 is banned.
         */
        fun isAppInsolventError(): Boolean = this.status_code == STATUSCODE_UNAUTHORIZED && this.code == CODE_APP_INSOLVENT

        fun isAppBannedError(): Boolean = this.status_code == STATUSCODE_UNAUTHORIZED && this.code == CODE_APP_BANNED

        fun isAuthError(): Boolean = this.status_code == STATUSCODE_AUTH_ERROR

        fun isUserUnauthorizedError(): Boolean = this.status_code == STATUSCODE_UNAUTHORIZED && this.code == CODE_USER_UNAUTHORIZED

        /**
         * Builds three lines of debug text and appends a tag for the first check that matches;
         * auth is tested first, and a 401 cannot match the other three anyway.
         */
        override fun toString(): String {return """message=     ${this.message}
code=        ${this.code}
status_code= ${this.status_code}${
                   when {this.isAuthError() -> "(AUTH_ERROR)"
                         this.isAppInsolventError() -> "(APP_INSOLVENT)"
                         this.isAppBannedError() -> "(APP_BANNED)"
                         this.isUserUnauthorizedError() -> "(USER_UNAUTHORIZED)"
                         else -> ""
                   }
               }"""}
    }
}
