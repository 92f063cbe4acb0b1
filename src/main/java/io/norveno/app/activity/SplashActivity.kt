/*
 * Runs the app's launch screen: a logo fade, then a restored session, an autologin deep link,
 * onboarding, or a form that signs in or starts registration by email/password or by a Google id
 * token. onNewIntent chooses between opening MainActivity at once and building the views, and
 * initViews wires the listeners and starts the fade whose end picks the next step. Successful
 * logins, autologin and completed registration all store the token with
 * NorvenoCustomAccount.setAccount and then call loadSession, which fetches the session, caches the
 * chosen app, fetches inboxes and opens MainActivity. applyState is the only place that changes
 * the mode, and it switches between the spinner and the SIGNIN or SUBMISSION form, overwriting the
 * pending Google credentials on each call. Network callbacks reach the activity through a weak
 * reference and check isFinishing before touching views.
 */
package io.norveno.app.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resources2.ChatSdk
import io.norveno.app.R.id as ViewIds
import com.facebook.applinks.AppLinkData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.AppBaseInfos
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Session
import io.norveno.app.utils.AnalyticsTracker
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.ChatAttachmentViewUtils
import io.norveno.app.utils.LoginType
import io.norveno.app.utils.ViewUtils

/**
 * Entry activity: shows the splash animation, then the login / registration form.
 * - Email/password and Google sign in.
 * - Switching between the modes [FormMode.SIGNIN] and [FormMode.SUBMISSION].
 * - Deep links: conversation and autologin.
 * - Loading of the session before opening [MainActivity].
 *
 * A Snackbar is shown if an error occurs during api calls.
 */
internal class SplashActivity : Activity() {

    /**
     * Read by submitForm, submitCredentials, applyState and onBackPressed to pick a branch; it is
     * assigned only inside applyState through its forceMode argument, so a mode switch always
     * relayouts the form too.
     */
    private var mode: FormMode = FormMode.SIGNIN
    // Google credentials kept while the form is in submission mode
    private var pendingEmail: String? = null
    /**
     * All three pending values are overwritten by every applyState call, so they last only until
     * the next state change; submitForm takes the Google path whenever pendingEmail and
     * pendingPassword are both non-null.
     */
    private var pendingName: String? = null
    /**
     * Holds the Google id token rather than a typed password: submitForm passes it to
     * submitCredentials as googleIdToken.
     */
    private var pendingPassword: String? = null
    /**
     * Created in initViews; the Google button builds its sign-in intent from it, and
     * onActivityResult signs it out after reading each result.
     */
    private var googleClient: GoogleSignInClient? = null
    /**
     * Set in onNewIntent and again at the start of loadSession, cleared when the session's current
     * app is insolvent or banned, and attached by startActivity to every intent this activity
     * starts.
     */
    private var conversationLink: DeepLink.DeepLinkConversation? = null
    /**
     * Non-null only when the intent carries an autologin link and a token is already stored; the
     * end of the logo fade in initViews exchanges it for a fresh account token.
     */
    private var autoLoginLink: DeepLink.DeepLinkAutoLogin? = null

    /**
     * Shows the spinner, picks the app to open and calls ApiClient.getSession. On success it
     * stores the account data and routes to an unsupported-version screen, a no-apps screen, or
     * sets the current app, registers the push and chat identifiers and fetches inboxes before
     * MainActivity. On failure it clears the session and brings the form back, first clearing the
     * stored account when the error is an auth error.
     */
    private fun loadSession() {
        applyState(showLoading = true)
        // Read from the current intent, so a load after onNewIntent uses the newest link rather
        // than the one from launch.
        this.conversationLink = DeepLink.fromIntent(this.intent) as? DeepLink.DeepLinkConversation
        // A conversation link's app id wins over the cached app: with link app "A" and cached app
        // "B", requestedApp is "A" and cachedAppName stays null; with no link, both the id and the
        // name come from the cache.
        var requestedApp: String? = this.conversationLink?.appId
        // Captured once and shared by all the nested callbacks below, so a destroyed activity is
        // skipped instead of being kept alive by the pending requests.
        val ref = ActivityUtils.weakReferenceOf(activity = this)
        val cachedAppName: String? =
            if (requestedApp != null) {
                null
            } else {
                val cachedApp: AppBaseInfos? = AppBaseInfos.restoreCachedApp(context = this.application)
                requestedApp = cachedApp?.appId
                cachedApp?.name
            }
        // With a cached app named "Shop" the text is accessing_xxx filled with "Shop"; when the
        // app comes from a link, or nothing is cached, the generic accessing_application text is
        // used.
        setProgressText(progressText = cachedAppName?.let { this.getString(R.string.accessing_xxx, it) }
                ?: this.getString(R.string.accessing_application))
        ApiClient.getSession(onSuccess = { sessionData ->
            ref.get()?.let { wSplashActivity ->
                val appIdToOpen = wSplashActivity.conversationLink?.consumeAppid() ?: requestedApp
                // Nothing below runs when the session has no account or the account has no email,
                // so no screen is opened and the spinner from the start of this method stays on.
                sessionData.account?.apply {
                    this.email?.let { email ->
                        NorvenoCustomAccount.setAccountData(
                            context = wSplashActivity, email = email, accountId = this.id, name = this.name
                        )
                        // The branches are tried in order: unsupported app version first, then no
                        // app, then the normal path.
                        if (wSplashActivity.isFinishing.not()) {
                            when {
                                // An unsupported version clears the session, hides the spinner,
                                // opens NotSupportedAppVersionActivity with the server's
                                // forceUpdateReason and finishes this activity.
                                !sessionData.isAppVersionSupported -> {
                                    Session.clear(context = wSplashActivity)
                                    wSplashActivity.applyState(showLoading = false)
                                    NotSupportedAppVersionActivity.start(wSplashActivity, sessionData.forceUpdateReason)
                                    wSplashActivity.finish()
                                }
                                // With no app, NoAppsActivity is opened with the session's urls,
                                // this activity finishes and the session is cleared.
                                sessionData.hasNoApp -> {
                                    NoAppsActivity.start(activity = wSplashActivity, urls = sessionData.urls)
                                    wSplashActivity.finish()
                                    Session.clear(context = wSplashActivity)
                                    wSplashActivity.applyState(showLoading = false)
                                }
                                else -> {
                                    // currentApp is read back after setCurrentApp, so it reflects
                                    // whatever the session picked for appIdToOpen and may be null.
                                    sessionData.setCurrentApp(appIdToOpen)
                                    val currentApp = sessionData.currentApp
                                    currentApp?.let {
                                        // Dropping the conversation link here means startActivity
                                        // no longer adds it to later intents, while the app is
                                        // still stored as the cached app for the next launch.
                                        if (it.isInsolventOrBanned) wSplashActivity.conversationLink = null
                                        it.storeCachedApp(context = wSplashActivity)
                                    }
                                    // Both the OneSignal external id and the account_id tag use
                                    // the account id as a string; ChatSdk.registerUser also
                                    // receives the current app converted by toNorvenoCompany, or
                                    // null when there is none.
                                    OneSignal.setExternalUserId(this.id.toString())
                                    OneSignal.sendTag("account_id", this.id.toString())
                                    this.email?.let { accountEmail ->
                                        ChatSdk.registerUser(
                                            accountEmail, this.id.toString(), this.name, null,
                                            currentApp?.toNorvenoCompany()
                                        )
                                    }
                                    // Registered on the application rather than on this activity,
                                    // which is about to hand over to MainActivity.
                                    sessionData.registerLifecycleCallback(application = wSplashActivity.application)
                                    // Without a usable app, MainActivity opens at once and neither
                                    // the inbox fetch nor rewardAppIfDue is issued.
                                    if (currentApp == null || currentApp.isInsolventOrBanned) {
                                        MainActivity.start(callingActivity = wSplashActivity)
                                    } else {
                                        // The progress text names the app when it has a name, e.g.
                                        // fetching_xxx_inboxes with "Shop", and otherwise uses the
                                        // generic fetching_application_inboxes.
                                        wSplashActivity.setProgressText(
                                            progressText = currentApp.name?.let {
                                                wSplashActivity.getString(
                                                    R.string.fetching_xxx_inboxes, it
                                                )
                                            } ?: wSplashActivity.getString(R.string.fetching_application_inboxes)
                                        )
                                        ApiClient.getInboxes(onSuccess = { inboxesData ->
                                            ref.get()?.let { activity ->
                                                if (activity.isFinishing) {
                                                    activity.applyState(showLoading = false)
                                                    Snackbar.make(
                                                        activity.findViewById(ViewIds.activity_splash_email),
                                                        R.string.an_error_occurs_please_try_again,
                                                        Snackbar.LENGTH_INDEFINITE
                                                    ).apply {
                                                        this.setActionTextColor(ContextCompat.getColor(activity, R.color.malibu))
                                                        this.setAction(android.R.string.ok) {}
                                                    }.show()
                                                } else {
                                                    // Inboxes are stored on the session before
                                                    // MainActivity starts, so they are already in place
                                                    // when it opens.
                                                    sessionData.updateInboxes(newInboxes = inboxesData)
                                                    MainActivity.start(callingActivity = activity)
                                                }
                                            }
                                        }, failure = { error ->
                                            ref.get()?.let { activity ->
                                                if (activity.isFinishing.not()) {
                                                    when {
                                                        // Insolvent, banned and unauthorized errors still
                                                        // open MainActivity; any other error clears the
                                                        // session, returns to the form and shows the error
                                                        // as a snackbar.
                                                        error?.isAppInsolventError() == true ||
                                                                error?.isAppBannedError() == true ||
                                                                error?.isUserUnauthorizedError() == true -> MainActivity.start(
                                                            callingActivity = activity
                                                        )
                                                        else -> {
                                                            Session.clear(context = activity)
                                                            activity.applyState(showLoading = false)
                                                            ErrorRx.Error.showSnackbar(
                                                                context = activity, snackbarParent = activity.findViewById(
                                                                    ViewIds.activity_splash_email_til
                                                                ), error = error
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                        // Issued right after the inbox request is sent, not after
                                        // it completes, using the same current app id.
                                        ApiClient.rewardAppIfDue(
                                            appId = currentApp.appId, context = wSplashActivity
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, onFailure = { error ->
            ref.get()?.let { splashActivity ->
                if (error?.isAuthError() == true) NorvenoCustomAccount.clearAccount(
                    activity = splashActivity, then = {
                        Session.clear(context = splashActivity)
                        splashActivity.applyState(showLoading = false)
                        try {
                            // Snackbar.make throws when it finds no suitable parent for the given
                            // view, and the empty catch keeps that from escaping the clearAccount
                            // callback after the session has already been cleared.
                            Snackbar.make(
                                splashActivity.findViewById(ViewIds.activity_splash_email_til),
                                splashActivity.getString(R.string.jwt_expired_error),
                                Snackbar.LENGTH_LONG
                            ).show()
                        } catch (_: Exception) {
                        }
                    })
                else {
                    // Non-auth failures do not call clearAccount; only the session is cleared
                    // before the form returns with the error snackbar.
                    Session.clear(context = splashActivity)
                    splashActivity.applyState(showLoading = false)
                    ErrorRx.Error.showSnackbar(
                        context = splashActivity, snackbarParent = splashActivity.findViewById(
                            ViewIds.activity_splash_email_til
                        ), error = error
                    )
                }
            }
        }, context = this)
    }

    /**
     * Opens RegisterActivity for a result under REQ_CODE_REGISTRATION, which onActivityResult
     * handles. The spinner is shown and the start is tracked first; preloadName is null on the
     * email path and the Google display name on the Google path.
     */
    private fun startRegistration(
            appId: String, email: String, preloadName: String? = null, provider: LoginType
    ) {
        // Skipped when the activity is finishing, since the call arrives from a network callback.
        if (this.isFinishing.not()) {
            this.applyState(showLoading = true)
            AnalyticsTracker.trackRegistrationStarted(c = this, provider = provider)
            val logoImageView = this.findViewById<ImageView>(ViewIds.activity_splash_logo_white)
            RegisterActivity.start(
                activity = this, requestCode = REQ_CODE_REGISTRATION, appid = appId,
                email = email, name = preloadName, loginType = provider,
                logo = logoImageView
            )
        }
    }

    private fun initViews() {
        // The layout must be set before any view lookup: applyState and submitForm fetch views by
        // id with non-null types, so both require this call to have run first.
        this.setContentView(R.layout.activity_splash)

        val ref = ActivityUtils.weakReferenceOf(activity = this)

        // Enter from a hardware keyboard arrives as IME_NULL and the custom submit action as the
        // activity_splashsubmission_submit id; both submit the form and return true to consume the
        // event, while any other action returns false.
        this.findViewById<TextInputEditText>(ViewIds.activity_splash_password).setOnEditorActionListener { textView, actionId, _ ->
            when (actionId == EditorInfo.IME_NULL || actionId == textView.resources.getInteger(R.integer.activity_splashsubmission_submit)) {
                true -> {
                    // The activity is found through the view and cast to SplashActivity; if either
                    // step fails, the action is ignored.
                    ActivityUtils.activityOf(view = textView)?.let { it as? SplashActivity }?.submitForm()
                    true
                }
                false -> false
            }

        }
        this.findViewById<LinearLayout>(ViewIds.activity_splash_account_shortcut).apply {

            // A tap reuses the stored account by loading the session directly, without any login
            // request.
            setOnClickListener { view ->
                ActivityUtils.activityOf(view = view)?.let { it as? SplashActivity }?.loadSession()
            }
            setOnLongClickListener { view ->
                ActivityUtils.activityOf(view = view)?.let { activity ->
                    AlertDialog.Builder(activity).setIcon(R.mipmap.ic_launcher).apply {
                        // The dialog title falls back to the literal "Account" when no account
                        // name is stored.
                        this.setTitle(NorvenoCustomAccount.getAccountName(context = activity) ?: "Account")
                            .setMessage(R.string.remove_this_session).setPositiveButton(android.R.string.ok) { _, _ ->
                                ref.get()?.let {
                                    // After the account is cleared, the form is laid out again so
                                    // the shortcut reflects whether an account remains; the
                                    // shortcut is only shown in SIGNIN mode, which applyState
                                    // keeps.
                                    NorvenoCustomAccount.clearAccount(activity = it) {
                                        it.applyState(showLoading = false)
                                    }
                                }
                            }
                            .setNegativeButton(android.R.string.no, null)
                            .show()
                    }
                }
                // Returning true consumes the long click, so the tap listener does not also fire.
                true
            }
        }
        // The id token and email are both requested because onActivityResult rejects any account
        // missing either of them.
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).apply {
            this.requestIdToken(this@SplashActivity.getString(R.string.google_server_client_id))
            this.requestEmail()
        }.let { googleSignOption ->
            this.googleClient = GoogleSignIn.getClient(this@SplashActivity, googleSignOption.build())
        }
        // The result comes back to onActivityResult under REQ_CODE_GOOGLE_ID.
        this.findViewById<SignInButton>(ViewIds.activity_splash_google_button).setOnClickListener { view ->
            ActivityUtils.activityOf(view = view)?.startActivityForResult(this.googleClient!!.signInIntent, REQ_CODE_GOOGLE_ID)
        }
        this.findViewById<Button>(ViewIds.activity_splash_sign_in_button).setOnClickListener { view ->
            ActivityUtils.activityOf(view = view)?.let { it as? SplashActivity }?.submitForm()
        }
        this.findViewById<TextView>(ViewIds.activity_splash_switch_mode_button).apply {
            this.setOnClickListener { view ->
                ActivityUtils.activityOf(view = view)?.let { it as? SplashActivity }?.apply {
                    // Switching modes passes no pending values, so any stored Google credentials
                    // are dropped and the typed-field form is shown.
                    this.applyState(showLoading = false, forceMode = this.mode.opposite())
                }
            }
        }
        this.findViewById<TextView>(ViewIds.activity_splash_forgot_password_button).setOnClickListener { view ->
            ActivityUtils.activityOf(view = view)?.let { activity ->
                WebViewActivity.start(
                    activity = activity, title = activity.getString(R.string.webtitle_lost_password),
                    targetUrl = activity.getString(R.string.url_lost_password)
                )

            }
        }
        // Shown only in SUBMISSION mode, as applyState sets it.
        this.findViewById<TextView>(ViewIds.activity_splash_toc_privacy).apply {

            val introText = this@SplashActivity.getString(R.string.tocprivacy_intro)
            val termsText = this@SplashActivity.getString(R.string.tocprivacy_toc)
            val andText = this@SplashActivity.getString(R.string.tocprivacy_and)
            val privacyText = this@SplashActivity.getString(R.string.tocprivacy_pp)

            // LinkMovementMethod is what delivers taps on the ClickableSpans to their onClick.
            this.movementMethod = LinkMovementMethod.getInstance()
            // Span ranges follow the concatenation order introText, termsText, andText,
            // privacyText. For example, with lengths 10, 8, 5 and 14, the terms span covers 10 to
            // 18 and the privacy span covers 23 to 37.
            this.setText(SpannableStringBuilder(introText).append(termsText).apply {
                this.setSpan(object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        ActivityUtils.activityOf(view = widget)?.let {
                            WebViewActivity.start(
                                activity = it, title = termsText, targetUrl = it.getString(R.string.url_toc)
                            )
                        }
                    }

                }, introText.length, introText.length + termsText.length, 0)
            }.append(andText).append(privacyText).apply {
                // The privacy span is set after andText and privacyText have been appended, so its
                // range starts after intro, terms and "and" text.
                this.setSpan(object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        ActivityUtils.activityOf(view = widget)?.let {
                            WebViewActivity.start(
                                activity = it, title = privacyText, targetUrl = it.getString(R.string.url_pp)
                            )
                        }
                    }

                }, introText.length + termsText.length + andText.length, introText.length + termsText.length + andText.length + privacyText.length, 0)
            }, TextView.BufferType.SPANNABLE)
        }
        // Fades the blue logo layer to fully transparent over 800 ms; its end then waits another
        // 300 ms before routing, so the next step starts about 1100 ms after the fade begins.
        ObjectAnimator.ofFloat(this.findViewById<FrameLayout>(ViewIds.activity_splash_logo_blue_layout), View.ALPHA, 0f).apply {
            this.duration = 800L
            this.addListener(object : AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator) {
                    // The weak reference is checked again at the end of the animation and again
                    // after the delay, since the activity may be gone at either point.
                    ref.get()?.let { splashActivity ->
                        splashActivity.findViewById<ImageView?>(ViewIds.activity_splash_logo_white)?.postDelayed({
                            ref.get()?.let { splash ->
                                when {
                                    // Routing order: a stored token comes first, then pending
                                    // onboarding; otherwise the form is shown with the spinner
                                    // hidden.
                                    NorvenoCustomAccount.restoreToken(context = splash) != null -> {
                                        // With an autologin account id, the app fetches an
                                        // autologin token for that account, logs out the current
                                        // session without a restart, exchanges the token through
                                        // ApiClient.autologin, stores the new account and loads
                                        // the session; without one it loads the session with the
                                        // stored token.
                                        val accountId = splash.autoLoginLink?.accountId
                                        if (accountId != null) ApiClient.getAutologinToken(
                                            userId = accountId, onSuccess = { data ->
                                                ref.get()?.let { activity ->
                                                    Session.logout(activity = activity, restart = false)

                                                    // A login result with a null token does nothing,
                                                    // leaving the current screen as it is.
                                                    ApiClient.autologin(autologinToken = data.autoLoginToken, onSuccess = { dataLogin ->
                                                        dataLogin.token?.let { token ->
                                                            ref.get()?.let {
                                                                if (activity.isFinishing.not()) {
                                                                    NorvenoCustomAccount.setAccount(
                                                                        activity = it, email = data.accountEmail, newToken = token
                                                                    )
                                                                    it.loadSession()
                                                                }
                                                            }
                                                        }
                                                    }, onFailure = { error ->
                                                        ref.get()?.let {
                                                            // An auth error forces SIGNIN mode; any other error
                                                            // keeps the current mode; both show the error
                                                            // snackbar.
                                                            if (error?.isAuthError() == true) {
                                                                if (it.isFinishing.not()) {
                                                                    it.applyState(showLoading = false, forceMode = FormMode.SIGNIN)
                                                                    ErrorRx.Error.showSnackbar(
                                                                        context = it, snackbarParent = it.findViewById(
                                                                            ViewIds.activity_splash_email_til
                                                                        ), error = error
                                                                    )
                                                                }
                                                            } else if (it.isFinishing.not()) {
                                                                it.applyState(showLoading = false)
                                                                ErrorRx.Error.showSnackbar(
                                                                    context = it, snackbarParent = it.findViewById(
                                                                        ViewIds.activity_splash_email_til
                                                                    ), error = error
                                                                )
                                                            }
                                                        }
                                                    })
                                                }
                                            }, failure = {
                                                ref.get()?.loadSession()
                                            }
                                        )
                                        else splash.loadSession()
                                    }
                                    // Reached only when no token is stored; onboarding replaces
                                    // this activity, which finishes.
                                    OnboardActivity.isOnboardingPending(splash) -> {
                                        splash.startActivity(Intent(splash, OnboardActivity::class.java))
                                        splash.finish()
                                    }
                                    else -> splash.applyState(showLoading = false)
                                }
                            }
                        }, 300)
                    }
                }

            })
        }.start()
    }

    /**
     * Signs in or submits with the Google id token, depending on the current [mode].
     */
    private fun submitCredentials(
        googleEmail: String, googleIdToken: String, preloadName: String?, forceMode: FormMode? = null
    ) {


        // The mode is updated here before the branch below is chosen, so forceMode decides whether
        // this call logs in or submits. The pending Google values are cleared too, and are
        // restored only by a SIGNIN auth failure.
        this.applyState(showLoading = true, forceMode = forceMode)

        val ref = ActivityUtils.weakReferenceOf(activity = this)
        // Example: a SIGNIN auth error switches to SUBMISSION with the credentials pending, the
        // next submit calls this method in SUBMISSION and registers; if submitGoogleToken then
        // returns an auth error, this method is called again in SIGNIN.
        when (this.mode) {
            FormMode.SIGNIN -> {
                this.setProgressText(progressText = this.getString(R.string.logging_in))
                // A response without a token does nothing, so the spinner stays on.
                ApiClient.loginGoogle(googleIdToken = googleIdToken, onSuccess = { loginData ->
                    loginData.token?.let { token ->
                        ref.get()?.let { activity ->
                            if (activity.isFinishing.not()) {
                                AnalyticsTracker.trackLogin(
                                    c = activity, provider = LoginType.GOOGLE, success = true
                                )
                                NorvenoCustomAccount.setAccount(activity = activity, email = googleEmail, newToken = token)
                                activity.loadSession()
                            }
                        }
                    }
                }, onFailure = { failure ->
                    ref.get()?.let { activity ->
                        if (failure?.isAuthError() == true) {
                            // An auth error switches to SUBMISSION and keeps the email, id token
                            // and name as pending values, so the next submit registers with Google
                            // instead of reading the form fields.
                            if (activity.isFinishing.not()) this.applyState(
                                showLoading = false, forceMode = FormMode.SUBMISSION,
                                pendingEmail = googleEmail, pendingPassword = googleIdToken, pendingName = preloadName
                            )
                        } else if (activity.isFinishing.not()) {
                            AnalyticsTracker.trackLogin(
                                c = activity, provider = LoginType.GOOGLE, success = false
                            )
                            activity.applyState(showLoading = false)
                            ErrorRx.Error.showSnackbar(
                                context = activity, snackbarParent = activity.findViewById(ViewIds.activity_splash_email_til),
                                error = failure
                            )
                        }
                    }
                })
            }
            FormMode.SUBMISSION -> {
                this.setProgressText(progressText = this.getString(R.string.proceding))
                // A response with an app id opens registration; one without an app id does
                // nothing, so the spinner stays on.
                ApiClient.submitGoogleToken(googleIdToken = googleIdToken, onSuccess = { data ->
                    data.appId?.let { appid ->
                        ref.get()?.startRegistration(
                            appId = appid, email = googleEmail, preloadName = preloadName,
                            provider = LoginType.GOOGLE
                        )
                    }
                }, onFailure = { failure ->
                    ref.get()?.let {
                        // An auth error retries the same id token as a sign-in by forcing SIGNIN
                        // mode.
                        if (failure?.isAuthError() == true) {
                            ref.get()?.also {
                                if (it.isFinishing.not()) {
                                    it.submitCredentials(
                                        googleEmail = googleEmail, googleIdToken = googleIdToken, preloadName = preloadName, forceMode = FormMode.SIGNIN
                                    )
                                }
                            }
                        } else if (it.isFinishing.not()) {
                            // Other errors keep the current mode, hide the spinner and show the
                            // error snackbar.
                            it.applyState(showLoading = false)
                            ErrorRx.Error.showSnackbar(
                                context = it, snackbarParent = it.findViewById(ViewIds.activity_splash_email_til),
                                error = failure
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Handles the login form submit: call the appropriate business logic based on the current [mode]
     */
    private fun submitForm() {
        (this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).windowToken, 0
        )
        // Plain let does not filter nulls here; the null test happens in the if below, and pending
        // Google credentials take precedence over whatever is typed in the fields.
        this.pendingEmail.let { email ->
            this.pendingPassword.let { password ->
                val name = this.pendingName
                if (email != null && password != null) this.submitCredentials(
                    googleEmail = email, googleIdToken = password, preloadName = name
                )
                else {
                    // Holds the field to focus after validation; the email checks run after the
                    // password check, so with an empty email and an empty password in SIGNIN both
                    // errors show and the email field gets focus.
                    var errorField: View? = null

                    // Errors from the previous submit are cleared before the fields are checked
                    // again.
                    this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).error = null
                    this.findViewById<TextInputLayout>(ViewIds.activity_splash_password_til).error = null
                    val emailValue = this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).text.toString()
                    val passwordValue = this.findViewById<TextInputEditText>(ViewIds.activity_splash_password).text.toString()

                    // The password is only required in SIGNIN, since SUBMISSION hides its field;
                    // any non-empty password passes this check.
                    if (this.mode == FormMode.SIGNIN && TextUtils.isEmpty(passwordValue)) {
                        this.findViewById<TextInputLayout>(ViewIds.activity_splash_password_til).error =
                                this.getString(R.string.this_passwrod_is_too_short)
                        errorField = this.findViewById(ViewIds.activity_splash_password)
                    }

                    when {
                        // An empty email is reported first; only a non-empty value is tested
                        // against Patterns.EMAIL_ADDRESS.
                        TextUtils.isEmpty(emailValue) -> {
                            this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).error =
                                    this.getString(R.string.this_field_is_required)
                            errorField = this.findViewById(ViewIds.activity_splash_email)
                        }
                        Patterns.EMAIL_ADDRESS.matcher(emailValue).matches().not() -> {
                            this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).error =
                                    this.getString(R.string.this_email_address_is_invalid)
                            errorField = this.findViewById(ViewIds.activity_splash_email)
                        }
                    }

                    if (errorField != null) errorField.requestFocus()
                    else {
                        // The pending values are already null on this path, so clearing them here
                        // changes nothing.
                        this.applyState(showLoading = true)
                        val ref = ActivityUtils.weakReferenceOf(activity = this)
                        when (this.mode) {
                            FormMode.SIGNIN -> {
                                this.setProgressText(progressText = this.getString(R.string.logging_in))
                                // On success the typed email is stored with the returned token and
                                // the session is loaded; a response without a token does nothing.
                                ApiClient.login(email = emailValue, password = passwordValue, onSuccess = { loginData ->
                                    loginData.token?.let { token ->
                                        ref.get()?.let { activity ->
                                            if (this.isFinishing.not()) {
                                                AnalyticsTracker.trackLogin(
                                                    c = activity, provider = LoginType.EMAIL_PASSWORD, success = true
                                                )
                                                NorvenoCustomAccount.setAccount(
                                                    activity = activity, email = emailValue, newToken = token
                                                )
                                                activity.loadSession()
                                            }
                                        }
                                    }
                                }, onFailure = { error ->
                                    ref.get()?.let { activity ->
                                        if (error?.isAuthError() == true) {
                                            if (activity.isFinishing.not()) {
                                                // An auth error switches to SUBMISSION; applyState
                                                // does not clear the text fields, so the typed email
                                                // stays ready for a registration submit.
                                                activity.applyState(showLoading = false, forceMode = FormMode.SUBMISSION)
                                                ErrorRx.Error.showSnackbar(
                                                    context = activity, snackbarParent = activity.findViewById(
                                                        ViewIds.activity_splash_email_til
                                                    ), error = error
                                                )
                                            }
                                        } else {
                                            // The failed login is tracked before the isFinishing
                                            // check, so it is recorded even when the form is not
                                            // updated.
                                            AnalyticsTracker.trackLogin(
                                                c = activity, provider = LoginType.EMAIL_PASSWORD, success = false
                                            )
                                            if (activity.isFinishing.not()) {
                                                activity.applyState(showLoading = false)
                                                ErrorRx.Error.showSnackbar(
                                                    context = activity, snackbarParent = activity.findViewById(
                                                        ViewIds.activity_splash_email_til
                                                    ), error = error
                                                )
                                            }
                                        }
                                    }
                                })
                            }
                            FormMode.SUBMISSION -> {
                                this.setProgressText(progressText = this.getString(R.string.proceding))
                                // On success with an app id, registration starts with the typed
                                // email and no preloaded name.
                                ApiClient.submitEmail(email = emailValue, onSuccess = { data ->
                                    data.appId?.let { appid ->
                                        ref.get()?.startRegistration(
                                            appId = appid, email = emailValue,
                                            provider = LoginType.EMAIL_PASSWORD
                                        )
                                    }
                                }, onFailure = { error ->
                                    ref.get()?.let { activity ->
                                        if (error?.isAuthError() == true) {
                                            if (activity.isFinishing.not()) {
                                                // An auth error while submitting switches back to
                                                // SIGNIN with the typed email kept.
                                                activity.applyState(showLoading = false, forceMode = FormMode.SIGNIN)
                                                ErrorRx.Error.showSnackbar(
                                                    context = activity, snackbarParent = activity.findViewById(
                                                        ViewIds.activity_splash_email_til
                                                    ), error = error
                                                )
                                            }
                                        } else {
                                            // Non-auth failures on the submission path are also
                                            // tracked as failed EMAIL_PASSWORD logins.
                                            AnalyticsTracker.trackLogin(
                                                c = activity, provider = LoginType.EMAIL_PASSWORD, success = false
                                            )
                                            if (activity.isFinishing.not()) {
                                                activity.applyState(showLoading = false)
                                                ErrorRx.Error.showSnackbar(
                                                    context = activity, snackbarParent = activity.findViewById(
                                                        ViewIds.activity_splash_email_til
                                                    ), error = error
                                                )
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null hides the text and any other value sets it and shows it; the view is only hidden from
     * VISIBLE and only shown from GONE, so an INVISIBLE view keeps its visibility while its text
     * changes.
     */
    private fun setProgressText(progressText: String?) {
        this@SplashActivity.findViewById<TextView?>(ViewIds.activity_splash_login_progress_description)?.apply {
            when (progressText) {
                null -> {
                    if (this.visibility == View.VISIBLE) {
                        this.visibility = View.GONE
                    }
                }
                else -> {
                    this.text = progressText
                    if (this.visibility == View.GONE) {
                        this.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Sets the mode when forceMode is given, replaces all three pending values with the arguments,
     * which default to null, and hides the progress text. It then shows either the spinner or the
     * form for the current mode. The mode and pending values are written first because the
     * SUBMISSION layout reads them.
     */
    private fun applyState(
        showLoading: Boolean, forceMode: FormMode? = null, pendingEmail: String? = null,
        pendingPassword: String? = null, pendingName: String? = null
    ) {

        forceMode?.let { this.mode = it }
        this.pendingEmail = pendingEmail
        this.pendingPassword = pendingPassword
        this.pendingName = pendingName
        this.setProgressText(progressText = null)

        when {
            // Loading hides the whole form and shows the spinner; views inside the form keep their
            // last mode-specific state.
            showLoading -> {
                this.findViewById<LinearLayout>(ViewIds.activity_splash_loginform).visibility = View.GONE
                this.findViewById<ProgressBar>(ViewIds.activity_splash_login_progress).visibility = View.VISIBLE
            }
            else -> {
                when (this.mode) {
                    FormMode.SIGNIN -> {
                        // The stored account, if any, fills the shortcut with its avatar at 36 dp
                        // and a continue_as_xxx label with its name, or the plain continue_ label
                        // when there is no name.
                        NorvenoCustomAccount.getAccount(context = this).let { account ->
                            when {
                                account != null -> {
                                    ChatAttachmentViewUtils.setAccountAvatar(
                                        avatar = this.findViewById(ViewIds.activity_splash_account_shortcut_icon),
                                        id = NorvenoCustomAccount.getAccountId(context = this, account = account),
                                        defaultSizePx = ViewUtils.dpToPx(dp = 36)
                                    )
                                    this.findViewById<TextView>(ViewIds.activity_splash_account_shortcut_label).apply {
                                        this.text = NorvenoCustomAccount.getAccountName(context = this@SplashActivity, account = account)
                                            ?.let { this@SplashActivity.getString(R.string.continue_as_xxx, it) }
                                            ?: this@SplashActivity.getString(R.string.continue_)
                                    }
                                    this.findViewById<LinearLayout>(ViewIds.activity_splash_account_shortcut).visibility = View.VISIBLE
                                }
                                else -> this.findViewById<LinearLayout>(ViewIds.activity_splash_account_shortcut).visibility = View.GONE
                            }
                        }
                        // SIGNIN shows the Google button, divider, email, password and
                        // forgot-password views, and hides the submission title and the terms
                        // text.
                        this.findViewById<SignInButton>(ViewIds.activity_splash_google_button).visibility = View.VISIBLE
                        this.findViewById<LinearLayout>(ViewIds.activity_splash_or_divider).visibility = View.VISIBLE
                        this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).visibility = View.VISIBLE
                        this.findViewById<LinearLayout>(ViewIds.activity_splash_loginform).visibility = View.VISIBLE
                        this.findViewById<ProgressBar>(ViewIds.activity_splash_login_progress).visibility = View.GONE
                        this.findViewById<TextInputLayout>(ViewIds.activity_splash_password_til).visibility = View.VISIBLE
                        this.findViewById<TextView>(ViewIds.activity_splash_forgot_password_button).visibility = View.VISIBLE
                        this.findViewById<TextView>(ViewIds.activity_splash_switch_mode_button).apply {
                            this.setText(R.string.do_you_need_an_account_)
                        }
                        this.findViewById<Button>(ViewIds.activity_splash_sign_in_button).apply {
                            this.setText(R.string.sign_in)
                        }
                        this.findViewById<TextView>(ViewIds.activity_splash_submission_title).visibility = View.GONE
                        this.findViewById<TextView>(ViewIds.activity_splash_toc_privacy).visibility = View.GONE

                        // The email field drops the submit listener added in SUBMISSION mode and
                        // moves to the next field on its action; when it had focus, the keyboard
                        // is hidden and input restarted so the new IME options take effect.
                        this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).apply emailView@{
                            val hadEmailFocus = this.hasFocus()
                            this.setOnEditorActionListener(null)
                            this.setImeActionLabel(null, EditorInfo.IME_NULL)
                            this.setImeOptions(EditorInfo.IME_ACTION_NEXT)
                            if (hadEmailFocus) this@SplashActivity.currentFocus?.windowToken?.let {
                                (this@SplashActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                                    this.hideSoftInputFromWindow(it, 0)
                                    this.restartInput(this@emailView)
                                }
                            }
                        }
                    }
                    FormMode.SUBMISSION -> {
                        // Focus is read before the password field is hidden, because hiding a
                        // focused view moves focus elsewhere.
                        val hadEmailFocus = this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).hasFocus()
                        val hadPasswordFocus = this.findViewById<TextInputEditText>(ViewIds.activity_splash_password).hasFocus()
                        this.findViewById<TextInputLayout>(ViewIds.activity_splash_password_til).visibility = View.GONE
                        this.findViewById<TextView>(ViewIds.activity_splash_forgot_password_button).visibility = View.GONE
                        this.findViewById<TextView>(ViewIds.activity_splash_switch_mode_button).apply {
                            this.setText(R.string.already_have_an_account_)
                        }
                        this.findViewById<Button>(ViewIds.activity_splash_sign_in_button).apply {
                            this.setText(R.string.proceed)
                        }
                        this.findViewById<TextView>(ViewIds.activity_splash_submission_title).visibility = View.VISIBLE
                        this.findViewById<TextView>(ViewIds.activity_splash_toc_privacy).visibility = View.VISIBLE
                        this.findViewById<LinearLayout>(ViewIds.activity_splash_account_shortcut).visibility = View.GONE
                        this.findViewById<LinearLayout>(ViewIds.activity_splash_loginform).visibility = View.VISIBLE
                        this.findViewById<ProgressBar>(ViewIds.activity_splash_login_progress).visibility = View.GONE
                        when {
                            // With pending Google credentials, the Google button, divider and
                            // email field are hidden, leaving the title, terms and proceed button,
                            // and the keyboard is closed.
                            this.pendingEmail != null && this.pendingPassword != null -> {
                                this.findViewById<SignInButton>(ViewIds.activity_splash_google_button).visibility = View.GONE
                                this.findViewById<LinearLayout>(ViewIds.activity_splash_or_divider).visibility = View.GONE
                                this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).visibility = View.GONE
                                this.currentFocus?.windowToken?.let {
                                    (this@SplashActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                                        this.hideSoftInputFromWindow(it, 0)
                                    }
                                }
                            }
                            else -> {
                                this.findViewById<SignInButton>(ViewIds.activity_splash_google_button).visibility = View.VISIBLE
                                this.findViewById<LinearLayout>(ViewIds.activity_splash_or_divider).visibility = View.VISIBLE
                                this.findViewById<TextInputLayout>(ViewIds.activity_splash_email_til).visibility = View.VISIBLE
                                this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).apply {
                                    // The keyboard action shows the proceed label and carries the
                                    // activity_splashsubmission_submit id, which the listener
                                    // below treats as a submit, as does IME_NULL.
                                    this.setImeActionLabel(
                                        this.resources.getString(R.string.proceed),
                                        this.resources.getInteger(R.integer.activity_splashsubmission_submit)
                                    )
                                    this.setImeOptions(EditorInfo.IME_NULL)
                                    this.setOnEditorActionListener { textView, actionId, _ ->
                                        when (actionId == EditorInfo.IME_NULL || actionId == textView.resources.getInteger(R.integer.activity_splashsubmission_submit)) {
                                            true -> {
                                                ActivityUtils.activityOf(view = textView)?.let { it as? SplashActivity }?.submitForm()
                                                true
                                            }
                                            false -> false
                                        }

                                    }
                                }

                                when {
                                    // Restarting input on the email field makes the keyboard pick
                                    // up the new action label.
                                    hadEmailFocus -> {
                                        this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).apply emailView@{
                                            this@SplashActivity.currentFocus?.windowToken?.let {
                                                (this@SplashActivity.getSystemService(Context.INPUT_METHOD_SERVICE)
                                                        as? InputMethodManager)?.apply {
                                                    this.hideSoftInputFromWindow(it, 0)
                                                    this.restartInput(this@emailView)
                                                }
                                            }
                                        }
                                    }
                                    // The password field is now hidden, so focus moves to the
                                    // email field.
                                    hadPasswordFocus -> this.findViewById<TextInputEditText>(ViewIds.activity_splash_email).requestFocus()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the Google sign-in result and the RegisterActivity result, told apart by their
     * request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            REQ_CODE_GOOGLE_ID -> try {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // catch below shows an UnauthorizedError snackbar.
                val account: GoogleSignInAccount? = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(
                    ApiException::class.java
                )
                val idToken = account?.idToken
                val email = account?.email
                val name = account?.displayName
                // The client signs out after its values are read, whether or not they are
                // complete.
                this.googleClient?.signOut()

                // Both the id token and the email are required; if either is missing, an
                // UnauthorizedError snackbar is shown and the form stays as it was.
                if (idToken != null && email != null) {
                    this.submitCredentials(
                        googleEmail = email, googleIdToken = idToken, preloadName = name
                    )
                } else ErrorRx.Error.showSnackbar(
                    context = this, snackbarParent = this.findViewById(ViewIds.activity_splash_email_til),
                    error = ErrorRx.Error.UnauthorizedError
                )
            }
            catch (e: ApiException) {
                e.printStackTrace()
                ErrorRx.Error.showSnackbar(
                    context = this, snackbarParent = this.findViewById(ViewIds.activity_splash_email_til),
                    error = ErrorRx.Error.UnauthorizedError
                )
            }
            // RESULT_OK with both the email and the token tracks the completed registration,
            // stores the account and loads the session; a missing value or no intent returns to
            // SUBMISSION with a GenericError snackbar.
            REQ_CODE_REGISTRATION -> when (resultCode) {
                Activity.RESULT_OK -> {
                    intent?.apply {
                        val returnedEmail = this.getStringExtra("RETURN_EXTRA_EMAIL")
                        val returnedToken = this.getStringExtra("RETURN_EXTRA_AUTH_TOKEN")
                        val provider = this.getSerializableExtra("RETURN_EXTRA_LOGIN_TYPE") as LoginType
                        // Example: an intent with an email but no token returns to the SUBMISSION
                        // form instead of storing an account.
                        if (returnedToken == null || returnedEmail == null) {
                            this@SplashActivity.applyState(showLoading = false, forceMode = FormMode.SUBMISSION)
                            ErrorRx.Error.showSnackbar(
                                context = this@SplashActivity, snackbarParent = this@SplashActivity.findViewById(
                                    ViewIds.activity_splash_email_til
                                ), error = ErrorRx.Error.GenericError
                            )
                        } else {
                            AnalyticsTracker.trackRegistrationCompleted(c = this@SplashActivity, provider = provider)

                            NorvenoCustomAccount.setAccount(
                                activity = this@SplashActivity, email = returnedEmail, newToken = returnedToken
                            )
                            this@SplashActivity.loadSession()
                        }

                    } ?: run {
                        this@SplashActivity.applyState(showLoading = false, forceMode = FormMode.SUBMISSION)
                        ErrorRx.Error.showSnackbar(
                            context = this@SplashActivity, snackbarParent = this@SplashActivity.findViewById(
                                ViewIds.activity_splash_email_til
                            ), error = ErrorRx.Error.GenericError
                        )
                    }
                }
                // A cancelled registration hides the spinner and shows the SUBMISSION form again
                // without the pending Google values.
                Activity.RESULT_CANCELED -> {
                    this.applyState(showLoading = false, forceMode = FormMode.SUBMISSION)
                }
            }
        }
    }

    /**
     * In SUBMISSION, back returns to SIGNIN and drops the pending Google values; in SIGNIN it
     * behaves as the default back action.
     */
    override fun onBackPressed() {
        when (this@SplashActivity.mode) {
            FormMode.SUBMISSION -> this.applyState(showLoading = false, forceMode = FormMode.SIGNIN)
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate hands the launch intent to onNewIntent, so first launches and later intents go
        // through the same routing.
        this.onNewIntent(this.intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes loadSession's later DeepLink.fromIntent(this.intent)
        // read this newest intent.
        this.setIntent(intent)
        // The completion handler ignores the fetched data.
        AppLinkData.fetchDeferredAppLinkData(this, object : AppLinkData.CompletionHandler {
            override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {}
        })

        val link = intent?.let { DeepLink.fromIntent(it) }
        // The autologin link is kept only when a token is already stored; otherwise it is set to
        // null.
        this.autoLoginLink = link
            ?.let { it as? DeepLink.DeepLinkAutoLogin }
            ?.takeIf { NorvenoCustomAccount.restoreToken(context = this) != null }
        this.conversationLink = link as? DeepLink.DeepLinkConversation

        // An autologin link always builds the views, so the end of the logo fade handles the
        // exchange.
        if (this.autoLoginLink != null) {
            this.initViews()
        } else {
            when {

                // The form is built unless the session check passes and either there is no
                // conversation link or the link's app id is non-null and equals the current app's
                // id. Example: current app "A" and link app "A" opens MainActivity; link app "B"
                // or a link without an app id builds the views.
                !(Session.check()
                        && (this.conversationLink == null
                        || ((this.conversationLink?.appId != null)
                        && (Session.currentApp?.appId == this.conversationLink?.appId))))
                -> this.initViews()

                // Reached only when the session check passes, so an existing session opens
                // MainActivity directly, without the splash views.
                Session.check() -> MainActivity.start(callingActivity = this)

                else -> this.initViews()
            }
        }
    }

    /**
     * Every startActivity call made on this activity, including the onboarding start, passes its
     * intent through DeepLinkConversation.toIntent with the current link, which is null once the
     * link is dropped.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(
            DeepLink.DeepLinkConversation.toIntent(conversation = this.conversationLink, intent = intent)
        )
    }

    /**
     * The two request codes differ, so onActivityResult can tell the Google sign-in result from
     * the registration result.
     */
    companion object {
        private const val REQ_CODE_GOOGLE_ID = 123456
        private const val REQ_CODE_REGISTRATION = 654321
    }

}
