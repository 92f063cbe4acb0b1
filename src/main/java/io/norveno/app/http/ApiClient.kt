/*
 * Wraps each backend endpoint as an asynchronous call that reports back through success and
 * failure callbacks. Every wrapper builds its request, usually adding the current app or app id
 * from Session, and hands sendRequest a lambda that picks the endpoint on a service interface.
 * sendRequest checks the stored token and the app's state, builds a fresh Retrofit client that
 * adds fixed app headers and an optional bearer token, queues the call, and unwraps the Rx
 * envelope into data or an Error. Errors flagged by isAuthError clear the stored account before
 * the failure callback runs. Several wrappers also update Session or Conversation state, or notify
 * listener registries, on success.
 */
package io.norveno.app.http

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import app.chat.InboxRefreshListeners
import app.chat.LongBoolListeners
import app.chat.LongListeners
import app.chat.MessageListeners
import io.norveno.app.http.AdminService.AutologinTokenRequest
import io.norveno.app.http.AdminService.AutologinTokenResponse
import io.norveno.app.http.CannedService.CannedFilterRequest
import io.norveno.app.http.CannedService.CannedRenderRequest
import io.norveno.app.http.CannedService.CannedRenderResponse
import io.norveno.app.http.ConversationsService.AssignRequest
import io.norveno.app.http.ConversationsService.AssignResponse
import io.norveno.app.http.ConversationsService.ConversationStatusSetRequest
import io.norveno.app.http.ConversationsService.ConversationStatusSetResponse
import io.norveno.app.http.ConversationsService.ConversationsFilterRequest
import io.norveno.app.http.ConversationsService.DetailRequest
import io.norveno.app.http.ConversationsService.InboxesRequest
import io.norveno.app.http.ConversationsService.InboxesResponse
import io.norveno.app.http.CoreService.CoreRequest
import io.norveno.app.http.MessagesService.MessagesAddRequest
import io.norveno.app.http.MessagesService.MessagesAddResponse
import io.norveno.app.http.MessagesService.MessagesFilterRequest
import io.norveno.app.http.MessagesService.MessagesNewsRequest
import io.norveno.app.http.MessagesService.MessagesSeenRequest
import io.norveno.app.http.MessagesService.MessagesSeenResponse
import io.norveno.app.http.RewardsService.InstalledMobileAppRequest
import io.norveno.app.http.SecurityService.AutoLoginRequest
import io.norveno.app.http.SecurityService.LoginGoogleRequest
import io.norveno.app.http.SecurityService.LoginRequest
import io.norveno.app.http.SecurityService.LoginResponse
import io.norveno.app.http.SecurityService.RegisterRequest
import io.norveno.app.http.SecurityService.SubmissionGoogleRequest
import io.norveno.app.http.SecurityService.SubmissionRequest
import io.norveno.app.http.SecurityService.SubmissionResponse
import io.norveno.app.http.SettingsService.SettingsGetRequest
import io.norveno.app.http.SettingsService.SettingsGetResponse
import io.norveno.app.http.SettingsService.SettingsUpdateRequest
import io.norveno.app.http.UsersService.BlockDeleteRequest
import io.norveno.app.http.UsersService.UserDetailRequest
import io.norveno.app.http.UsersService.UserTagRequest
import io.norveno.app.http.UsersService.UsersConversationsRequest
import io.norveno.app.http.UsersService.UsersSearchRequest
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.http.response.ErrorRx.Error
import io.norveno.app.http.response.Rx
import io.norveno.app.models.Canned
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Conversation
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.EmailUser
import io.norveno.app.models.Inbox
import io.norveno.app.models.Session
import io.norveno.app.models.UserInfos
import io.norveno.app.models.Ws
import io.norveno.app.utils.MediaLoaderUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.IOException
import kotlin.reflect.KClass
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Stateless holder for the calls. Wrappers that read Session.currentApp do nothing at all when no
 * app is current, calling neither callback, except getInboxes, getSettings, updateSettings and
 * renderCanned, which pass null to their failure callback.
 */
internal object ApiClient {
    /**
     * Shared path for every call. toCall runs with the generated service proxy as its receiver, so
     * each wrapper names one endpoint. The failure callback gets null for transport errors, for
     * error bodies that cannot be read and for empty 2xx bodies. Failures found before any network
     * work, such as a missing token, run at once on the caller's thread. Every other callback runs
     * later on the main looper.
     */
    private fun <SERVICE : Any, RESPONSE> sendRequest(serviceClass:KClass<SERVICE>,
                                                toCall     :SERVICE.()-> Call<Rx<RESPONSE>>,
                                                onSuccess  :((RESPONSE) -> Unit)?,
                                                onFailure  :((Error?) -> Unit)?,
                                                authenticated:Boolean, context: Context?
    ) {
        // Stays null for unauthenticated calls, so no Authorization header is added.
        var authorization:String? = null
        if (authenticated) {
            // When no context is given, the token is read through the current activity of
            // Session.current.
            val token = NorvenoCustomAccount.getToken(context ?: Session.current?.currentActivity)
            // With no token the call fails with NeedLoginError and no request is sent.
            if (token == null) {
                onFailure?.invoke(Error.NeedLoginError)
                return
            }

            // A null current app passes both checks below, because they compare against true. The
            // insolvent check runs first, so an app that is both insolvent and banned reports
            // SubscriptionExpiredError.
            val currentApp = Session.currentApp
            if (currentApp?.isInsolvent == true) { onFailure?.invoke(Error.SubscriptionExpiredError); return }
            if (currentApp?.isBanned == true) { onFailure?.invoke(Error.AppBannedError); return }
            // Produces "Bearer " followed by the token.
            authorization = String.format("Bearer %s", token)
        }

        // A new client is built for every call, so the authorization value captured by the
        // interceptor belongs to this request alone.
        // The base URL comes from the norveno.api.url system property, defaulting to the live API.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("norveno.api.url", "https://api-internal.helpdesk.example/v1/"))
            .addConverterFactory(GsonConverterFactory.create(MediaLoaderUtils.gson))
            // Callbacks run on the main looper, as Retrofit does on Android, also on a plain JVM.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .client(OkHttpClient.Builder()
                .addInterceptor(object: Interceptor {
                    // Runs for every request this client sends. It copies the request, adds the
                    // fixed app, version and build headers, and then adds the token header when
                    // there is one.
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response =
                        chain.proceed(chain.request().newBuilder().run {
                            this.addHeader("Norveno-app", "android")
                            this.addHeader("Norveno-app-version", "1.3.13")
                            this.addHeader("Norveno-app-build", "68")
                            // Present only on the authenticated path above.
                            if (authorization != null)
                                this.addHeader("Authorization", authorization)
                            // run returns the builder itself, so build() in the next line turns
                            // the builder holding the added headers into the request.
                            this
                        }.build())
                }).build()
            ).build()

        // Creates the proxy for the given interface, lets toCall pick the endpoint and queues it.
        // This method returns before any response arrives.
        retrofit.create(serviceClass.java).toCall()
            .enqueue(object: Callback<Rx<RESPONSE>> {
                // A successful HTTP status is not enough for success: the envelope must also carry
                // data.
                override fun onResponse(call: Call<Rx<RESPONSE>>, response: Response<Rx<RESPONSE>>) {
                    if (response.isSuccessful) {
                        //2xx
                        val data = response.body()?.data
                        // When the data is null, the error is taken from the envelope. If the body
                        // itself is missing, the error is null too.
                        if (data != null)
                            onSuccess?.invoke(data)
                        else {
                            val error = response.body()?.error
                            val currentActivity = Session.current?.currentActivity
                            // If an activity is available and the error is an auth error, the
                            // stored account is cleared first, and the failure callback runs only
                            // when clearing completes. Without an activity, the failure callback
                            // runs at once and the account is left as is.
                            if (currentActivity != null && error?.isAuthError() == true)
                                NorvenoCustomAccount.clearAccount(currentActivity) {
                                    onFailure?.invoke(error)
                                }
                            else onFailure?.invoke(error)
                        }
                    }
                    else {
                        //4xx / 5xx
                        var error : Error? = null
                        // The error body is parsed with this client's own converter, which uses
                        // the same Gson instance, into the ErrorRx shape.
                        if (response.errorBody() != null)
                            try {
                                error = retrofit.responseBodyConverter<ErrorRx>(ErrorRx::class.java, arrayOf<Annotation>())
                                    .convert(response.errorBody()!!)?.error
                            } catch (e: IOException) {
                                // A body that cannot be read leaves the error null, and the
                                // failure below still runs.
                                e.printStackTrace()
                            }
                        // Applies the same auth-error handling as the 2xx branch above.
                        val currentActivity = Session.current?.currentActivity
                        if (currentActivity != null && error?.isAuthError() == true) {
                            NorvenoCustomAccount.clearAccount(currentActivity) {
                                onFailure?.invoke(error)
                            }
                        }
                        else onFailure?.invoke(error)
                    }
                }

                // Transport failures (no connection, timeout, unreadable success body) are logged.
                // The caller sees a null error, the same as for an unparsed error body.
                override fun onFailure(call: Call<Rx<RESPONSE>>, t: Throwable) {
                    MediaLoaderUtils.logException(t)
                    onFailure?.invoke(null)
                }
            })
    }

    /**
     * Unauthenticated, so it works before any account exists and skips the token and app checks.
     */
    internal fun submitEmail(email: String,
                             onSuccess: (SubmissionResponse) -> Unit,
                             onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { submission(SubmissionRequest(email)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Same unauthenticated flow as submitEmail, but sends a Google ID token instead of an email.
     */
    internal fun submitGoogleToken(googleIdToken: String,
                                   onSuccess: (SubmissionResponse) -> Unit,
                                   onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { submissionGoogle(SubmissionGoogleRequest(googleIdToken)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Exchanges an autologin token for a LoginResponse without any stored credentials.
     */
    internal fun autologin(autologinToken: String,
                           onSuccess: (LoginResponse) -> Unit,
                           onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { autologin(AutoLoginRequest(autologinToken)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Sends the app and account details together in one unauthenticated request. optIn is passed
     * through unchanged.
     */
    internal fun register (appId: String,
                           appName: String,
                           siteUrl: String,
                           accountName: String,
                           accountEmail: String,
                           accountPassword: String,
                           optIn: Boolean,
                           onSuccess: (LoginResponse) -> Unit,
                           onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { register(RegisterRequest(appId, appName, siteUrl, accountName, accountEmail, accountPassword, optIn)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Unauthenticated Google sign-in. The result is a LoginResponse rather than the
     * SubmissionResponse that submitGoogleToken returns.
     */
    internal fun loginGoogle (googleIdToken: String,
                              onSuccess: (LoginResponse) -> Unit,
                              onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { loginGoogle(LoginGoogleRequest(googleIdToken)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Unauthenticated email and password sign-in.
     */
    internal fun login (email: String,
                        password: String,
                        onSuccess: (LoginResponse) -> Unit,
                        onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = SecurityService::class,
            toCall = { login(LoginRequest(email, password)) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = false, context = null,
        )
    }

    /**
     * Needs an explicit context, so the token is read from it rather than from the current
     * activity. It does not depend on Session.currentApp.
     */
    internal fun getSession(onSuccess: (Session) -> Unit,
                            onFailure: (Error?) -> Unit, context: Context) {
        ApiClient.sendRequest(
            serviceClass = CoreService::class,
            toCall = { fetchCore(CoreRequest()) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = true, context = context
        )
    }

    // Sends the reward request at most once a week per app
    internal fun rewardAppIfDue(appId: String?, context: Context) {
        // Without an app id nothing is stored or sent.
        if (appId == null) return
        // Stored in seconds under a key for each app id. The default of 0 makes the first call for
        // an app due.
        val lastRewarded =
            PreferenceManager.getDefaultSharedPreferences(context).getLong("rewarded-appid:$appId", 0)
        val currentTimeStamp = System.currentTimeMillis() / 1000

        // The threshold is 604800 seconds. For example, if the last reward was at 1,000,000, the
        // next one goes out only once the current time passes 1,604,800.
        if (currentTimeStamp - lastRewarded > 60 * 60 * 24 * 7) {
            // The timestamp is saved before the request is sent and whatever its outcome, so a
            // failed reward is not sent again until the week has passed.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("rewarded-appid:$appId", System.currentTimeMillis() / 1000)
                .apply()
            // Both callbacks are null, so the outcome is ignored.
            ApiClient.sendRequest(
                serviceClass = RewardsService::class,
                toCall = { installedMobileApp(InstalledMobileAppRequest(appId)) },
                onSuccess = null,
                onFailure = null,
                authenticated = true, context = context
            )
        }
    }

    /**
     * Has no failure callback: errors are dropped, and nothing happens when no app is current.
     */
    internal fun markMessagesSeen(conversationMessageId:Long,
                                  onSuccess: (MessagesSeenResponse) -> Unit) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = MessagesService::class,
                toCall = { markSeen(MessagesSeenRequest(appId, conversationMessageId)) },
                onSuccess = onSuccess,
                onFailure = null,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * Returns nothing to the caller. Results go to MessageListeners and into the shared Session.
     */
    internal fun getMessagesNews(timestamp:Long) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = MessagesService::class,
                toCall = { fetchNews(MessagesNewsRequest(appId, timestamp)) },
                onSuccess = { newsResponse ->
                    MessageListeners.dispatchNews(newsResponse)

                    val currentSession = Session.current
                    val newsMessages = newsResponse.messages
                    if (currentSession != null && newsMessages != null) {
                        // Takes the first message in the response that has a sentDate and stores
                        // that value plus one as the next poll start. For example, a sentDate of
                        // 5000 sets the timestamp to 5001. Later messages in the list are not
                        // compared.
                        newsMessages.asSequence().mapNotNull { it.message?.sentDate }.firstOrNull()?.let { sentDate ->
                            currentSession.lastMessagesNewsTimestamp = sentDate+1
                        }

                        // Inbox counts are refreshed only when both the news and the session carry
                        // inboxes. The unassigned inbox is always walked too.
                        newsResponse.inboxes?.let { newsInboxes ->
                            currentSession.inboxes?.let { sessionInboxes ->
                                sessionInboxes.toInboxesSequence(alwaysIncludeUnassigned = true, accountsFirst = true).forEach {
                                    // Each session inbox is matched by type and id against the
                                    // news. A branch that yields null leaves that inbox unchanged
                                    // by the let below.
                                    when {
                                        // The unassigned inbox takes its count from the news
                                        // unassigned total, which is also stored on the session
                                        // inboxes. It yields null, so copyName is not applied to
                                        // it.
                                        it.assignerType == Inbox.AssignerType.ACCOUNT && it.id == Inbox.Unassigned.ID -> {
                                            it.count = newsInboxes.unassigned
                                            sessionInboxes.unassigned = newsInboxes.unassigned
                                            null
                                        }
                                        // Account inboxes missing from the news accounts keep
                                        // their old count and name.
                                        it.assignerType == Inbox.AssignerType.ACCOUNT -> newsInboxes.accounts?.firstOrNull { accountsInbox -> accountsInbox.id == it.id }
                                        // Team inboxes are matched the same way against the news
                                        // teams.
                                        it.assignerType == Inbox.AssignerType.TEAM -> newsInboxes.teams?.firstOrNull { teamsInbox -> teamsInbox.id == it.id }
                                        else -> null
                                    }?.let { inbox ->
                                        it.count = inbox.count
                                        // Runs after the count has been copied, for every matched
                                        // account or team inbox.
                                        it.copyName(inbox)
                                    }
                                }
                                // Passes true when checkCurrentInboxStillValid returns false. This
                                // runs only when both the news and the session carry inboxes.
                                InboxRefreshListeners.dispatch(!currentSession.checkCurrentInboxStillValid())
                            }
                        }
                    }
                },
                onFailure = null,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * The optional context is passed on to the token lookup. The request already carries its own
     * app data, so no app id is added here.
     */
    internal fun addMessage(request:MessagesAddRequest,
                            onSuccess: (MessagesAddResponse) -> Unit,
                            onFailure: (Error?) -> Unit, context: Context?) {
        ApiClient.sendRequest(
            serviceClass = MessagesService::class,
            toCall = { addMessage(request) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = true, context = context
        )
    }

    /**
     * When the request marks the conversation as a Facebook one, every returned message is flagged
     * before onSuccess runs. Otherwise the messages are passed on as parsed.
     */
    internal fun getMessages(request: MessagesFilterRequest,
                             onSuccess: (Array<ChatMessage>) -> Unit,
                             onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = MessagesService::class,
            toCall = { filterMessages(request) },
            onSuccess = { messages ->
                if (request.conversationIsFacebook)
                    messages.forEach { it.conversationIsFacebook = true }

                onSuccess.invoke(messages)
            },
            onFailure = onFailure,
            authenticated = true, context = null,
        )
    }

    /**
     * Forwards the request unchanged. Its callbacks go straight to sendRequest.
     */
    internal fun getUserConversations(request: UsersConversationsRequest,
                                      onSuccess:(Array<Conversation>) -> Unit,
                                      onFailure   :(Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = UsersService::class,
            toCall = { getUserConversations(request) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = true, context = null,
        )
    }

    /**
     * The flag picks the add or delete spam endpoint. On success, listeners get the user id and
     * the new blocked state. Failures are dropped.
     */
    internal fun setUserBlocked(userId:Long, isBlocked:Boolean) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = {
                    if (isBlocked)
                        addSpamUsers(BlockDeleteRequest(appId, userId))
                    else
                        deleteSpamUsers(BlockDeleteRequest(appId, userId))
                },
                onSuccess = {LongBoolListeners.dispatch(userId, isBlocked)},
                onFailure = null,
                authenticated = true, context = null
            )
        }
    }

    /**
     * On success, listeners get the deleted user's id. Failures are dropped.
     */
    internal fun deleteUser(userId:Long) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = { deleteUsers(BlockDeleteRequest(appId, userId)) },
                onSuccess = {LongListeners.dispatch(userId)},
                onFailure = null,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * The failure callback is optional. With no current app id it gets null right away, on the
     * caller's thread.
     */
    internal fun getInboxes(onSuccess: (InboxesResponse) -> Unit,
                            failure: ((Error?) -> Unit)? = null) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = ConversationsService::class,
                toCall = { fetchInboxes(InboxesRequest(appId)) },
                onSuccess = onSuccess,
                onFailure = failure,
                authenticated = true, context = null,
            )
        } ?: failure?.invoke(null)
    }

    /**
     * With no current app id, neither callback runs.
     */
    internal fun getConversation(conversationId:Long,
                                 onSuccess: (Conversation) -> Unit,
                                 onFailure: (Error?) -> Unit) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = ConversationsService::class,
                toCall = { fetchConversationDetail(DetailRequest(appId, conversationId)) },
                onSuccess = onSuccess,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * Needs no app id from Session, because the request is forwarded as built by the caller.
     */
    internal fun getConversations(request: ConversationsFilterRequest,
                                  onSuccess: (Array<Conversation>) -> Unit,
                                  onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = ConversationsService::class,
            toCall = { filterConversations(request) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = true, context = null,
        )
    }

    /**
     * On success, the raw detail is wrapped together with the given context in UserInfos. Failures
     * are dropped, and the context is also used for the token lookup.
     */
    internal fun getUserDetails(userId: Long,
                                onSuccess: (UserInfos) -> Unit, context: Context) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = { getUserDetail(UserDetailRequest(appId, userId)) },
                onSuccess = { userDetail -> onSuccess(UserInfos(context, userDetail)) },
                onFailure = null,
                authenticated = true, context = context,
            )
        }
    }

    /**
     * page and size are passed through unchecked. With no current app id, neither callback runs.
     */
    internal fun searchUsers(keyword:String, page:Int, size:Int,
                             onSuccess: (Array<EmailUser>) -> Unit,
                             onFailure: (Error?) -> Unit) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = { searchUsers(UsersSearchRequest(appId, keyword, page, size))  },
                onSuccess = onSuccess,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * On success, the conversation is updated first, then the websocket is told of the assignment
     * using the server timestamp, then onSuccess runs. The callback therefore sees the
     * conversation already reassigned. On failure, the conversation is left unchanged.
     */
    internal fun assignConversation(
        conversation: Conversation,
        inbox: Inbox,
        onSuccess: ((AssignResponse) -> Unit)? = null,
        onFailure: ((Error?) -> Unit)? = null,
    ) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = ConversationsService::class,
                toCall = {
                    assignConversations(
                        AssignRequest(
                            appId = appId,
                            conversationId = conversation.id,
                            assignerType = inbox.assignerType,
                            assignerId = inbox.id
                        )
                    )
                },
                onSuccess = {data ->
                    conversation.assignerType = inbox.assignerType
                    conversation.assignerId = inbox.id
                    conversation.lastDate = data.timestamp
                    Ws.sendAssign(conversation = conversation, timestamp = data.timestamp)
                    onSuccess?.invoke(data)
                },
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * On success, marks the conversation as in the inbox and takes the server timestamp as its
     * lastDate. It then sends the status change over the websocket before calling onSuccess.
     */
    internal fun addConversationToInbox(
        conversation: Conversation,
        onSuccess: ((ConversationStatusSetResponse) -> Unit)? = null,
        onFailure: ((Error?) -> Unit)? = null,
        context: Context? = null
    ) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = ConversationsService::class,
                toCall = {
                    openConversations(
                        ConversationStatusSetRequest(
                            appId = appId,
                            conversationId = conversation.id
                        )
                    )
                },
                onSuccess = {data ->
                    conversation.isInInbox = true
                    conversation.lastDate = data.timestamp
                    Ws.sendConversationStatusChange(conversation = conversation, timestamp = data.timestamp)
                    onSuccess?.invoke(data)
                },
                onFailure = onFailure,
                authenticated = true, context = context,
            )
        }
    }

    /**
     * Mirrors addConversationToInbox: on success the conversation leaves the inbox, then the same
     * websocket update and callback follow in that order.
     */
    internal fun removeConversationFromInbox(
        conversation: Conversation,
        onSuccess: ((ConversationStatusSetResponse) -> Unit)? = null,
        onFailure: ((Error?) -> Unit)? = null,
        context: Context? = null
    ) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = ConversationsService::class,
                toCall = { closeConversations(ConversationStatusSetRequest(appId, conversation.id)) },
                onSuccess = {data ->
                    conversation.isInInbox = false
                    conversation.lastDate = data.timestamp
                    Ws.sendConversationStatusChange(conversation = conversation, timestamp = data.timestamp)
                    onSuccess?.invoke(data)
                },
                onFailure = onFailure,
                authenticated = true, context = context,
            )
        }
    }

    /**
     * Authenticated, but takes no app id from Session, so it runs even with no current app.
     */
    internal fun getAutologinToken(userId: Long,
               onSuccess:((AutologinTokenResponse) -> Unit),
               failure:((Error?) -> Unit)?) {
        ApiClient.sendRequest(
            serviceClass = AdminService::class,
            toCall = { requestAutologinToken(AutologinTokenRequest(userId)) },
            onSuccess = onSuccess,
            onFailure = failure,
            authenticated = true, context = null,
        )
    }

    /**
     * Sends the whole current app object, not only its id. With no current app, onFailure gets
     * null at once.
     */
    internal fun getSettings(onSuccess:(SettingsGetResponse) -> Unit,
                             onFailure:(Error?) -> Unit) {

        Session.currentApp?.let {currentApp ->
            ApiClient.sendRequest(
                serviceClass = SettingsService::class,
                toCall = { getSettings(SettingsGetRequest(currentApp)) },
                onSuccess = onSuccess,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        } ?: onFailure(null)
    }

    /**
     * The six flags go into the request in the order declared here. The success result is ignored.
     */
    internal fun updateSettings(pushEnabledForMe:Boolean, pushEnabledForTeams:Boolean, pushEnabledForUnassigned:Boolean,
                                emailEnabledForMe:Boolean, emailEnabledForTeams:Boolean, emailEnabledForUnassigned:Boolean,
                                onFailure: (Error?) -> Unit) {
        Session.currentApp?.let {currentApp ->
            ApiClient.sendRequest(
                serviceClass = SettingsService::class,
                toCall = { updateNotifications(SettingsUpdateRequest(currentApp, pushEnabledForMe, pushEnabledForTeams, pushEnabledForUnassigned, emailEnabledForMe, emailEnabledForTeams, emailEnabledForUnassigned)) },
                onSuccess = null,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        } ?: onFailure(null)
    }

    /**
     * Only failures are reported, and only if a callback is given.
     */
    internal fun addUserTag(userId:Long, tag:String, onFailure:((Error?) -> Unit)?) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = { addUserTag(UserTagRequest(appId, userId, tag)) },
                onSuccess = null,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * Has no callbacks: both the result and any error are dropped.
     */
    internal fun removeUserTag(userId:Long, tag:String) {
        Session.currentApp?.appId?.let { appId ->
            ApiClient.sendRequest(
                serviceClass = UsersService::class,
                toCall = { removeUserTag(UserTagRequest(appId, userId, tag)) },
                onSuccess = null,
                onFailure = null,
                authenticated = true, context = null,
            )
        }
    }

    /**
     * Sends the current app together with both ids. With no current app, onFailure gets null at
     * once.
     */
    internal fun renderCanned(conversationId: Long, cannedId: Long,
                              onSuccess: (CannedRenderResponse) -> Unit,
                              onFailure: (Error?) -> Unit) {
        Session.currentApp?.let { currentApp->
            ApiClient.sendRequest(
                serviceClass = CannedService::class,
                toCall = { renderCannedResponses(CannedRenderRequest(currentApp, conversationId, cannedId)) },
                onSuccess = onSuccess,
                onFailure = onFailure,
                authenticated = true, context = null,
            )
        } ?: onFailure(null)
    }

    /**
     * Forwards the caller's filter request without reading Session.
     */
    internal fun getCannedResponses(request: CannedFilterRequest,
                                    onSuccess: (Array<Canned>) -> Unit,
                                    onFailure: (Error?) -> Unit) {
        ApiClient.sendRequest(
            serviceClass = CannedService::class,
            toCall = { filterCannedResponses(request) },
            onSuccess = onSuccess,
            onFailure = onFailure,
            authenticated = true, context = null,
        )
    }
}
