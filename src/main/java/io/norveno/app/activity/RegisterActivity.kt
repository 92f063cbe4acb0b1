/*
 * Collects registration details for an account whose app id, email and login type arrive as intent
 * extras, checks them locally and sends them through ApiClient.register. The caller launches the
 * screen for a result through start; onCreate reads the extras, records a cancelled result and
 * wires the continue button to submitForm. A valid form is swapped for a progress bar while the
 * request runs. On success the result is replaced with the token, and the button is rewired to
 * close the screen. Network callbacks reach the activity only through a weak reference and do
 * nothing once it is gone or finishing.
 */
package io.norveno.app.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.SecurityService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.utils.LoginType
import io.norveno.app.utils.findActivity
import io.norveno.app.utils.weak

import java.lang.ref.WeakReference

internal class RegisterActivity : Activity() {
    companion object {
        /**
         * Starts the screen for a result under requestCode, with logo as the shared element of the
         * transition; name may be null and only prefills the name field.
         */
        fun start(activity: Activity, requestCode: Int, appid: String, email: String, name: String?, loginType: LoginType, logo: ImageView) {
            val intent = Intent(activity, RegisterActivity::class.java)
            intent.putExtra("EXTRA_APPID", appid)
            intent.putExtra("EXTRA_EMAIL", email)
            intent.putExtra("EXTRA_NAME", name)
            intent.putExtra("EXTRA_LOGIN_TYPE", loginType)
            activity.startActivityForResult(intent, requestCode, ActivityOptions.makeSceneTransitionAnimation(activity, android.util.Pair<View, String>(logo, activity.getString(R.string.transition_logocly))).toBundle())
        }
    }

    /**
     * Set only in onCreate; if an extra is missing the activity finishes before the continue
     * listener is attached, so submitForm never reads these uninitialized.
     */
    private lateinit var appid: String
    private lateinit var email: String
    private lateinit var loginType: LoginType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_register)

        try {
            // A missing extra, or a login type extra that is not a LoginType, is turned into the
            // same exception so one catch closes the screen.
            this.appid = this.intent.getStringExtra("EXTRA_APPID") ?: throw IllegalArgumentException()
            this.email = this.intent.getStringExtra("EXTRA_EMAIL") ?: throw IllegalArgumentException()
            this.loginType = this.intent.getSerializableExtra("EXTRA_LOGIN_TYPE") as? LoginType ?: throw IllegalArgumentException()
        } catch (exception: IllegalArgumentException) {
            this.finish()
            return
        }
        // Backing out before a successful registration reports RESULT_CANCELED together with the
        // login type; a successful request later overwrites this with RESULT_OK.
        this.setResult(Activity.RESULT_CANCELED, Intent().putExtra("RETURN_EXTRA_LOGIN_TYPE", this.loginType))

        this.findViewById<TextInputEditText>(R.id.activity_submission_name).setText(this.intent.getStringExtra("EXTRA_NAME"))

        (when(this.loginType) {
            // The last text field shown for this login type passes focus to the newsletter
            // checkbox: the name field for Google, or the password field, revealed only for
            // email/password.
            LoginType.GOOGLE -> this.findViewById<TextInputEditText>(R.id.activity_submission_name)
            LoginType.EMAIL_PASSWORD -> {
                this.findViewById<TextInputLayout>(R.id.activity_submission_password_til).visibility = View.VISIBLE
                this.findViewById<TextInputEditText>(R.id.activity_submission_password)
            }
        }).apply {
            nextFocusDownId = R.id.activity_submission_newsletter
            nextFocusRightId = R.id.activity_submission_newsletter
            nextFocusForwardId = R.id.activity_submission_newsletter
        }

        // The listener is a stateless object that locates the activity from the clicked view, so
        // the button holds no direct reference to this instance.
        this.findViewById<android.widget.Button>(R.id.activity_submission_continue_button).setOnClickListener(SubmitClickListener)
    }

    private fun submitForm() {
        (this.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this.findViewById<TextInputLayout>(R.id.activity_submission_name_til).windowToken, 0)


        // Errors from the previous attempt are cleared so only the failures of this attempt stay
        // visible.
        this.findViewById<TextInputLayout>(R.id.activity_submission_companyname_til).error = null
        this.findViewById<TextInputLayout>(R.id.activity_submission_siteurl_til).error = null
        this.findViewById<TextInputLayout>(R.id.activity_submission_name_til).error = null
        this.findViewById<TextInputLayout>(R.id.activity_submission_password_til).error = null

        val companyName = this.findViewById<TextInputEditText>(R.id.activity_submission_companyname).text.toString()
        val siteUrl = this.findViewById<TextInputEditText>(R.id.activity_submission_siteurl).text.toString()
        val name = this.findViewById<TextInputEditText>(R.id.activity_submission_name).text.toString()
        val password = this.findViewById<TextInputEditText>(R.id.activity_submission_password).text.toString()
        val newsletter = this.findViewById<android.widget.CheckBox>(R.id.activity_submission_newsletter).isChecked

        fun fieldError(layoutId: Int, @StringRes text: Int, fieldId: Int): View {
            this.findViewById<TextInputLayout>(layoutId).error = this.getString(text)
            return this.findViewById<TextInputEditText>(fieldId)
        }

        // The last failing check decides which field gets the focus
        val focusview: View? = null
            .let {
                when {
                    // Only email/password sign-in checks the password; a 7-character password
                    // fails and an 8-character one passes.
                    this.loginType == LoginType.EMAIL_PASSWORD && (TextUtils.isEmpty(password) || password.length < 8) -> fieldError(R.id.activity_submission_password_til, R.string.this_passwrod_is_too_short, R.id.activity_submission_password)
                    else -> it

                }
            }

            .let {
                when {
                    // Every failing check sets its error, so several fields can show errors at
                    // once. With both name and company name empty, both errors appear and focus
                    // lands on the company name field, whose check runs last.
                    TextUtils.isEmpty(name) -> fieldError(R.id.activity_submission_name_til, R.string.this_field_is_required, R.id.activity_submission_name)
                    else -> it

                }
            }

            .let {
                when {
                    TextUtils.isEmpty(siteUrl) -> fieldError(R.id.activity_submission_siteurl_til, R.string.this_field_is_required, R.id.activity_submission_siteurl)
                    // The whole URL text must match Patterns.WEB_URL, not just contain a URL.
                    !Patterns.WEB_URL.matcher(siteUrl).matches() -> fieldError(R.id.activity_submission_siteurl_til, R.string.this_url_is_invalid, R.id.activity_submission_siteurl)
                    else -> it

                }
            }

            .let {
                when {
                    TextUtils.isEmpty(companyName) -> fieldError(R.id.activity_submission_companyname_til, R.string.this_field_is_required, R.id.activity_submission_companyname)
                    // A single-character company name gets its own minimum-length message instead
                    // of the required-field message.
                    companyName.length < 2 -> fieldError(R.id.activity_submission_companyname_til, R.string.companyname_minimum_2_chars_length, R.id.activity_submission_companyname)
                    else -> it

                }
            }

        // Any validation error stops here and no request is sent.
        if (focusview != null) {
            focusview.requestFocus()
        } else {
            this.setProgressVisible(true)
            // The request holds only a weak reference, so a slow response does not keep a closed
            // activity alive.
            val activityRef = this.weak()
            ApiClient.register(this.appid,
                    companyName,
                    siteUrl,
                    name,
                    this.email,
                    when (this.loginType) {
                        // Google sign-in sends an empty password.
                        LoginType.GOOGLE -> ""
                        LoginType.EMAIL_PASSWORD -> password
                    },
                    newsletter,
                    { loginData: SecurityService.LoginResponse ->
                        loginData.token?.let {
                            // With a token and a live activity, the result carries the token,
                            // email and login type, and the form is replaced by the
                            // post-registration message. If the token is present but the activity
                            // is gone, this chain also yields null and reaches the error callback,
                            // which then does nothing for the same reason.
                            activityRef.get()?.takeIf { !it.isFinishing }?.let { activity ->
                                activity.setResult(Activity.RESULT_OK, Intent()
                                        .putExtra("RETURN_EXTRA_AUTH_TOKEN", it)
                                        .putExtra("RETURN_EXTRA_EMAIL", activity.email)
                                        .putExtra("RETURN_EXTRA_LOGIN_TYPE", activity.loginType)
                                )
                                activity.findViewById<android.widget.TextView>(R.id.activity_submission_title).setText(R.string.after_register)
                                activity.findViewById<LinearLayout>(R.id.activity_submission_form_fields).visibility = View.GONE
                                activity.findViewById<android.widget.Button>(R.id.activity_submission_continue_button).let {
                                    it.setText(R.string.proceed_to_app)
                                    // From here the button only closes the screen, which returns
                                    // the RESULT_OK result set above.
                                    it.setOnClickListener(FinishClickListener)
                                }
                                activity.setProgressVisible(false)
                            }
                        } ?: ErrorCallback(activityRef)(null) // no token: the form comes back with the error
                    },
                    ErrorCallback(activityRef))

        }
    }

    /**
     * Toggles between the form and the progress bar; exactly one of the two is visible after any
     * call.
     */
    private fun setProgressVisible(visible: Boolean) {
        when {
            visible -> {
                this.findViewById<LinearLayout>(R.id.activity_submission_form).visibility = View.GONE
                this.findViewById<ProgressBar>(R.id.activity_submission_progress).visibility = View.VISIBLE
            }
            !visible -> {
                this.findViewById<LinearLayout>(R.id.activity_submission_form).visibility = View.VISIBLE
                this.findViewById<ProgressBar>(R.id.activity_submission_progress).visibility = View.GONE
            }
        }
    }

    /**
     * Looks up the activity from the clicked view on each click and ignores clicks from any other
     * activity.
     */
    private object SubmitClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            (view.findActivity() as? RegisterActivity)?.submitForm()
        }
    }

    private object FinishClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Finishing returns whichever result was last set: cancelled, or OK after a successful
            // registration.
            view.findActivity()?.finish()
        }
    }

    /**
     * Handles both a failed request and a response without a token (err is null). It restores the
     * form and shows a snackbar near the continue button. The cancelled result stays in place, so
     * backing out still reports a cancellation.
     */
    private class ErrorCallback(private val activityRef: WeakReference<RegisterActivity>) : ((ErrorRx.Error?)->Unit) {
        override fun invoke(err: ErrorRx.Error?) {
            activityRef.get()?.takeIf { !it.isFinishing }?.let { activity ->
                activity.setProgressVisible(false)
                ErrorRx.Error.showSnackbar(
                        activity,
                        activity.findViewById<android.widget.Button>(R.id.activity_submission_continue_button),
                        err)
            }
        }
    }
}
