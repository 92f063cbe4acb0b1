/*
 * Holds the signed-in state: the @Expose fields are read from JSON (minimum version, account,
 * apps, urls), and the rest is runtime state for the chosen app, its inboxes, the current inbox
 * and user presence. Building an instance makes it the companion's current session, and the
 * companion getters and checks read through it. Its lifecycle callbacks disconnect the socket Ws
 * when the app goes to the background. When the app returns, they reconnect and reload inboxes,
 * and a session that is no longer current removes its own callbacks. changeApp and logout reach
 * this shared state, the chat SDK, push tags and cached data together.
 */
package io.norveno.app.models

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import app.chat.ChatSdk
import app.chat.InboxRefreshListeners
import app.chat.MessageListeners
import app.notifications.MessageNotifier
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.github.zafarkhaja.semver.Version
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.activity.MainActivity
import io.norveno.app.activity.SplashActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.ConversationsService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.utils.ActivityLifecycleListener
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.AnalyticsTracker
import java.lang.ref.WeakReference

@Keep
internal class Session private constructor() {
    @Expose
    @SerializedName("min-version-android")
    private var minVersionSupported: String? = null
    /**
     * Compares the built-in app version 1.3.13 with the server minimum, which falls back to 0.0.1
     * when missing. For example, a minimum of "1.4.0" gives false and "1.3.2" gives true. A
     * minimum that Version.valueOf cannot parse throws and yields false.
     */
    val isAppVersionSupported: Boolean
        get() {
            return try {
                Version.valueOf("1.3.13").greaterThanOrEqualTo(Version.valueOf(minVersionSupported ?: "0.0.1"))
            } catch (_: Exception) {
                false
            }
        }

    @Expose
    @SerializedName("force-update-reason-android")
    var forceUpdateReason: String? = null

    @Expose
    @SerializedName("account")
    private var _account: MyAccount? = null
    val account: MyAccount?
        get() = this._account

    @Expose
    @SerializedName("apps")
    private var _apps: Array<App>? = null

    private var _currentApp: App? = null
    /**
     * An explicit selection wins; otherwise the first listed app is used, or null when there are
     * no apps.
     */
    var currentApp: App?
        get() = this._currentApp ?: this._apps?.firstOrNull()
        set(value) { this._currentApp = value }

    @Expose
    @SerializedName("urls")
    var urls: Urls? = null

    var inboxes: ConversationsService.InboxesResponse? = null
        private set
    private var currentInbox: Inbox? = null

    private fun setMyInboxAsCurrent(inboxes: ConversationsService.InboxesResponse) {
        this.currentInbox = inboxes.findMyAccountInbox()
    }

    /**
     * A null id picks the first app. An unknown id or an empty list leaves the current app
     * unchanged rather than clearing it.
     */
    fun setCurrentApp(appId: String?) {
        val app : App? = if (appId == null) {
            this._apps?.firstOrNull()
        } else {
            this._apps?.firstOrNull { it.appId == appId }
        }
        if (app != null) {
            this._currentApp = app
        }
    }

    /**
     * Returns true while no inboxes are loaded. Otherwise it checks that the current inbox is
     * still in the list. A missing or absent current inbox is replaced by the account's own inbox,
     * and false is returned.
     */
    fun checkCurrentInboxStillValid(): Boolean = this.inboxes?.let { inboxesResponse ->
        (this.currentInbox?.let { theCurrentInbox ->
            inboxesResponse.toInboxesSequence(false, true)
                .any { inbox -> theCurrentInbox == inbox }
        } ?: false).also { valid ->
            if (!valid) {
                setMyInboxAsCurrent(inboxesResponse)
            }
        }
    } ?: true

    /**
     * Needs both the assigner type and the id to match. Returns null when inboxes are not loaded
     * or nothing matches.
     */
    fun resolveAssignerName(assignerType : Inbox.AssignerType, assignerId : Long) : String?
        = this.inboxes?.toInboxesSequence(true, true)
            ?.firstOrNull { it.assignerType == assignerType && it.id == assignerId }
            ?.name

    private val onlineChecker = OnlineChecker()
    /**
     * In seconds, not milliseconds; each resume passes it to MessageListeners.fetchNews.
     */
    var lastMessagesNewsTimestamp = System.currentTimeMillis() / 1000L


    /**
     * True while changeApp is switching; each path that ends the switch clears it.
     */
    var changingApp = false
        private set
    /**
     * Does nothing without a stored token or when no app with a non-null appId has a matching int
     * id. The chat company, current app and cache are updated before any network call. Insolvent
     * or banned apps switch at once, without connecting or fetching inboxes. Otherwise the socket
     * connects and inboxes are fetched, and the inboxes result decides the switch.
     */
    fun changeApp(activity : MainActivity, appId : Int) {
        if(NorvenoCustomAccount.getToken(activity) != null) {
            this._apps?.firstOrNull { it.appId!= null && it.toIntId() == appId }?.let { app ->
                this@Session.changingApp = true
                // Held weakly so the pending callbacks do not keep the activity alive; each
                // callback re-reads it and may find it gone.
                val fetchingAppInboxesActivity = ActivityUtils.weak(activity)

                activity.showProgressDialog(activity.getString(R.string.switching_app_to_xxx, app.name))
                app.toNorvenoCompany()?.let { ChatSdk.setCompany(it) }
                this.setCurrentApp(app.appId)
                app.storeCachedApp(activity.applicationContext)
                AnalyticsTracker.logSwitchApp(activity.applicationContext)
                Ws.abortPendingEmits()
                if(app.isInsolventOrBanned) {
                    this@Session.changingApp = false
                    activity.switchToApp(app)
                } else {
                    Ws.connect(activity)
                    activity.showProgressDialog(activity.getString(R.string.fetching_xxx_inboxes, app.name))
                    ApiClient.getInboxes({ inboxes ->
                        this@Session.changingApp = false
                        // If a logout or newer session replaced this one during the request, the
                        // result is dropped and no switch happens.
                        if (this@Session == Session.current) {
                            this@Session.updateInboxes(inboxes, this@Session.currentInbox)

                            this@Session.changingApp = false

                            (fetchingAppInboxesActivity.get() as? MainActivity)?.switchToApp(app)
                        }
                    }, { error ->
                        this@Session.changingApp = false
                        (fetchingAppInboxesActivity.get() as? MainActivity)?.let {
                            if (!it.isFinishing) {
                                // These error kinds still switch to the app. Any other error
                                // dismisses the dialog and shows a toast, leaving the previous
                                // app's screen.
                                if(error?.isAppInsolventError() == true || error?.isAppBannedError() == true || error?.isUserUnauthorizedError() == true) {
                                    it.switchToApp(app)
                                } else {
                                    it.dismissDialog()
                                    ErrorRx.Error.showToast(it, error)
                                }
                            }
                        }
                    })

                    // Sent alongside the inbox request and not dependent on its result.
                    ApiClient.rewardAppIfDue(app.appId, activity)
                }
            }
        }
    }

    /**
     * The new list is completed with the account's own inbox before it is stored. If no inbox is
     * given, the stored current inbox is kept. When the chosen inbox is absent from the new list,
     * or none exists, the account's own inbox becomes current. Listeners are told whether that
     * happened.
     */
    fun updateInboxes(newInboxes: ConversationsService.InboxesResponse, currentInbox: Inbox? = null) {
        newInboxes.ensureMyAccountExists()
        this.inboxes = newInboxes
        if(currentInbox != null) {
            this.currentInbox = currentInbox
        }
        
        ((currentInbox ?: this.currentInbox)?.let { theCurrentInbox ->
            newInboxes.toInboxesSequence(false, true)
                .none { inbox -> theCurrentInbox == inbox }
        } ?: true)
            .also {changesCurrentInbox ->
                if(changesCurrentInbox) {
                    this.setMyInboxAsCurrent(newInboxes)
                }
                InboxRefreshListeners.dispatch(changesCurrentInbox)
            }
    }

    fun isUserOnline(userId : Long) : Boolean = this.onlineChecker.isUserOnline(userId)
    fun onPresenceChange(online : LongArray?, offline : LongArray?) {
        // The socket calls from its own thread; the callbacks touch views, so they run on the main thread.
        ActivityUtils.runOnMainThread { this.onlineChecker.onPresenceChange(online, offline) }
    }
    /**
     * The optional array supplies statuses already known for the ids at subscription time.
     */
    fun subscribeOnlineStatus(userIds: LongArray, callback: Function0<Unit>, userIdsOnlineStatus: LongArray? = null) {
        this.onlineChecker.subscribe(userIds, callback, userIdsOnlineStatus)
    }
    fun unsubscribeOnlineStatus(userIds: LongArray, callback: Function0<Unit>) {
        this.onlineChecker.unsubscribe(userIds, callback)
    }

    /**
     * Shared by both resume paths: it refreshes presence subscriptions, fetches message news since
     * the stored timestamp on a task, and reloads inboxes.
     */
    private fun internalResume() {
        this.onlineChecker.refreshAllSubscriptions()
        ActivityUtils.runTask {
            MessageListeners.fetchNews(this@Session.lastMessagesNewsTimestamp)
        }

        // The refreshed inboxes are applied only while the same session is still current
        val sessionHash = current?.hashCode() ?: 0
        // The hash is taken before the request. Session does not override hashCode, so a session
        // created meanwhile normally fails the match. With no session, current is null and nothing
        // is applied.
        ApiClient.getInboxes({ inboxes ->
            current?.takeIf { it.hashCode() == sessionHash }?.let { it.updateInboxes(inboxes, it.currentInbox) }
            })
    }

    val activityLifecycleCallbacks : ActivityLifecycleListener
    /**
     * Weak, so a destroyed activity is not retained by the session.
     */
    private var weakCurrentActivity : WeakReference<Activity>? = null
    val currentActivity : Activity? get() = this.weakCurrentActivity?.get()

    /**
     * Each new instance replaces the previous current session; the old one detects this through
     * the checks in its callbacks.
     */
    init {
        current = this
        activityLifecycleCallbacks = object : ActivityLifecycleListener() {
            // Only the current session disconnects, so stale callbacks cannot drop the new
            // session's socket.
            override fun onAppGoBackground() {
                (Session.current?.takeIf { it == this@Session })?.run {
                    Ws.disconnect()
                }
            }

            // A stale session unregisters itself on the first resume it sees, so old sessions do
            // not pile up in the application.
            override fun onResumedActivity(activity: Activity, fromBackground: Boolean) {
                Session.current?.apply {
                    if (this == this@Session) {
                        this.weakCurrentActivity = ActivityUtils.weak(activity)
                        if(fromBackground) {
                            this.resumeFromBackground(activity)
                        }
                    } else {
                        activity.application.unregisterActivityLifecycleCallbacks(this@Session.activityLifecycleCallbacks)
                    }
                }
            }
        }
    }

    /**
     * Uses Ws.checkConnect where a return from background uses Ws.connect; both then run the same
     * refresh.
     */
    fun resumeAfterDisconnection(context: Context) {
        Ws.checkConnect(context)
        this.internalResume()
    }

    private fun resumeFromBackground(context: Context) {
        Ws.connect(context)
        this.internalResume()
    }

    fun registerLifecycleCallback(application: Application) {
        application.registerActivityLifecycleCallbacks(this.activityLifecycleCallbacks)
        // The first resume after registration is not "from background", so the loaded session connects here.
        Ws.connect(application)
    }

    /**
     * True for both a null and an empty app list.
     */
    val hasNoApp: Boolean get() = this._apps.isNullOrEmpty()

    companion object {
        // Set only by the init block and cleared by clear.
        var current: Session? = null
            private set

        val apps : Array<App>?
            get() = Session.current?._apps

        val currentApp : App?
            get() = Session.current?.currentApp

        val inboxes : ConversationsService.InboxesResponse?
            get() = Session.current?.inboxes

        val currentInbox : Inbox?
            get() = Session.current?.currentInbox

        val currentAccount : MyAccount?
            get() = Session.current?.account

        // -1 when there is no session, no account or no account id.
        val currentAccountId : Long
            get() = Session.currentAccount?.id ?: -1

        // True only when the token, apps, current app, inboxes and current inbox are all non-null.
        fun check() : Boolean = ActivityUtils.allNotNull(NorvenoCustomAccount.getToken(), current?._apps, current?.currentApp, current?.inboxes, current?.currentInbox)
        /** @return true if inbox is different than current inbox */
        fun setCurrentInbox(inbox: Inbox): Boolean = current?.let { session ->
            try {
                // The comparison is evaluated against the old inbox before finally stores the new
                // one. Without a session it returns false and stores nothing.
                session.currentInbox != inbox
            } finally {
                session.currentInbox = inbox
            }
        } ?: false

        // Nulls current before disconnecting, so any callbacks still firing see that their session
        // is stale. A context whose application context is not an Application skips unregistering.
        fun clear(context: Context) {
            Session.current?.let {
                Session.current = null
                Ws.disconnect()
                (context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(it.activityLifecycleCallbacks)
            }
        }

        /**
         * @param restart true to restart the app from the splash screen after logging out
         */
        fun logout(activity: Activity?, restart: Boolean = true) {
            // A null activity makes logout do nothing at all.
            activity?.apply {
                // These steps run in the clearAccount callback. The cached app below is cleared
                // right after the call, without waiting for it.
                NorvenoCustomAccount.clearAccount(this) {
                    MessageNotifier.clearNotifications(this)
                    OneSignal.removeExternalUserId()
                    OneSignal.deleteTag("account_id")
                    clear(this)
                    ChatSdk.logout()
                    AnalyticsTracker.logLogout(this)
                    if (restart) {
                        // Closes every activity in the task before starting the splash screen, so
                        // back navigation cannot return to signed-in screens.
                        ActivityCompat.finishAffinity(this)
                        this.startActivity(Intent(this, SplashActivity::class.java))
                    }
                }

                AppBaseInfos.clearCachedApp(this)
            }
        }
    }
}
