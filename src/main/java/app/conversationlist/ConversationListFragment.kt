/*
 * Shows one user's conversations in a swipe-to-refresh list that loads page by page. reload()
 * fetches the first page. The scroll listener fetches older pages, anchored on the oldest
 * conversation already shown. Both write a timestamp tag on the RecyclerView and apply a response
 * only if the tag still matches, so whichever request started last owns the list. Typing, message
 * and user-attribute listeners are registered in onCreateView, each replacing the one stored from
 * a previous view, and are unregistered in onDestroyView. The user comes from the fragment
 * arguments set by newInstance.
 */
package app.conversationlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.norveno.app.R.id as ViewIds
import app.chat.MessageBatch
import app.chat.MessageListeners
import app.chat.TypingCallbacks
import app.chat.TypingRegistry
import app.chat.UserAttributeListeners
import app.conversation.list.ConversationListType
import app.conversation.list.ProgressiveConversationList
import app.userinfos.api.UserInfosHost
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.UsersService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.utils.InfiniteScrollListener
import io.norveno.app.utils.weak
import org.json.JSONObject

/** Fragment that shows a paginated list of user's [Conversation] */
internal class ConversationListFragment : Fragment(), UserInfosHost {

    /** An adapter for the list of user's [Conversation] */
    private val adapter = ProgressiveConversationList(Conversation.ConversationStatus.UNDEFINED, ConversationListType.USER_CONVERSATION_LIST)

    /**
     * Returns this same instance, for callers that hold the fragment only as a UserInfosHost.
     */
    override fun getFragment(): Fragment = this

    /**
     * Replaces the list with the first page of the user's conversations, showing the refresh
     * spinner until the response arrives.
     */
    override fun reload() {
        Session.currentApp?.let { app ->
            this.user?.let {
                // If the user or the RecyclerView is missing, no request is made, but the method
                // still returns below instead of logging out.
                val userId: Long = it.id
                this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.let { recycler ->
                    val timestampRequest = System.currentTimeMillis()
                    // The scroll listener writes to the same tag, so a page request started after
                    // this one makes this response stale, and the reverse.
                    recycler.setTag(R.id.request_marker, timestampRequest)
                    this.view?.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout)?.isRefreshing  = true
                    val weakSelf = this.weak()
                    // Callbacks hold only the weak reference, so a response arriving after the
                    // fragment is gone does nothing.
                    ApiClient.getUserConversations(UsersService.UsersConversationsRequest(app, userId).perPage(CONVERSATIONS_PER_PAGE),
                            onSuccess = { conversations ->
                                weakSelf.get()?.apply {
                                    // Only the most recent request may replace the list or stop
                                    // the spinner.
                                    if(timestampRequest == this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.getTag(R.id.request_marker)) {
                                        // false replaces the list rather than appending to it.
                                        adapter.setConversations(conversations, false)
                                        this.view?.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout)?.isRefreshing = false
                                    }
                                    // This runs even when the response was stale. A full page
                                    // suggests more exist, so scrolling is re-armed; a shorter
                                    // page leaves the listener unarmed and stops further loading.
                                    if (conversations.size == CONVERSATIONS_PER_PAGE) {
                                        scrollListener.reset()
                                    }
                                }
                            },
                            onFailure = { error ->
                                weakSelf.get()?.apply {
                                    // A stale failure leaves the list and spinner alone, but the
                                    // snackbar below still shows.
                                    if(timestampRequest == this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.getTag(R.id.request_marker)) {
                                        adapter.setConversations(null, false)
                                        this.view?.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout)?.isRefreshing = false
                                    }
                                    this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.let { recycler -> ErrorRx.Error.showErrorSnackbar(this.activity, recycler, error) }
                                }
                            }
                    )
                }
            }
            // app comes from the let on a non-null value, so this return is taken whenever a
            // current app exists; logout is reached only when Session.currentApp is null.
            if(app != null) {
                return
            }
        }
        Session.logout(this.activity)
    }

    /** Callback for the subscription to [TypingRegistry.register] */
    private var subscription: TypingCallbacks? = null
    /** Callback for the subscription to [MessageListeners.replaceListener] */
    private var messagesCallback: ((Array<CpConversationMessage>) -> MessageBatch)? = null
    /** Callback for the subscription to [UserAttributeListeners.replace] */
    private var userUpdateCallback: ((Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit)? = null

    /** The [UserAccountAssigner] that is the root cause for the opening of this [ConversationListFragment] */
    private var user : UserAccountAssigner? = null
    /** A scroll listener that checks if more [Conversation] should be loaded in the list */
    private var scrollListener : InfiniteScrollListener = this.weak().let { weakFragment -> InfiniteScrollListener { listener ->
        Session.currentApp?.also { app ->
            weakFragment.get()?.apply {
                // Skips paging while a reload is showing the spinner or when there is no view; the
                // listener is not reset in that case.
                if (
                    this.view?.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout)?.isRefreshing == false) {
                    // Claims the shared request tag, so a later reload or page request makes this
                    // response stale.
                    val timestampRequest = System.currentTimeMillis()
                    this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.setTag(R.id.request_marker, timestampRequest)
                    this.adapter.refreshAll()
                    // Pages backward from the oldest conversation shown, using both its lastDate
                    // and its id as the cursor.
                    this.user?.id?.let { userId ->
                        adapter.getOldestAnchor().let { anchor ->
                            ApiClient.getUserConversations(UsersService.UsersConversationsRequest(app, userId)
                                    .perPage(CONVERSATIONS_PER_PAGE)
                                    .pageFromDate(anchor.lastDate)
                                    .pageFromConversationId(anchor.conversationId),
                                    onSuccess = { conversations ->
                                        weakFragment.get()?.apply {
                                            // Stale page responses are dropped and the listener is
                                            // not re-armed.
                                            if(timestampRequest == this.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.getTag(R.id.request_marker)) {
                                                // true appends the page after the existing
                                                // conversations.
                                                adapter.setConversations(conversations, true)
                                                if (conversations.size == CONVERSATIONS_PER_PAGE) {
                                                    listener.reset()
                                                }
                                            }
                                        }
                                    },
                                    onFailure = { error ->
                                        weakFragment.get()?.apply {
                                            // Unlike success, this runs without the tag check.
                                            this.adapter.setConversations(null, true)
                                            // Insolvent-app, banned-app and unauthorized-user
                                            // errors leave the listener unarmed, so scrolling
                                            // stops asking for more.
                                            if (error?.isAppInsolventError() == true || error?.isAppBannedError() == true || error?.isUserUnauthorizedError() == true) {
                                                //Don't retry
                                            } else {
                                                // Any other failure, including a null error, re-arms
                                                // the listener so the next scroll retries.
                                                listener.reset()
                                            }
                                            this.view?.findViewById<RecyclerView>(ViewIds.recyclerview)?.let { recycler -> ErrorRx.Error.showErrorSnackbar(this.activity, recycler, error) }
                                        }
                                    }
                            )
                        }
                    }
                }
            }
        } ?: listener.reset()
    } }

    /** @suppress */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument leaves user null, and onCreateView then wires nothing.
        this.user = this.arguments?.getParcelable(EXTRA_USER)
    }

    /** @suppress */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (inflater.inflate(R.layout.fragment_conversationslist, container, false) as? SwipeRefreshLayout)?.apply {
            // With no user, the inflated layout is returned with no adapter, listeners or initial
            // load.
            this@ConversationListFragment.user?.let {
                this@ConversationListFragment.weak().let { weakSelf->
                    this.findViewById<RecyclerView>(  ViewIds.recyclerview).adapter = this@ConversationListFragment.adapter
                    // Swipe handling is attached only after the adapter is set on the
                    // RecyclerView.
                    this@ConversationListFragment.adapter.attachSwipeHelper(this.findViewById<RecyclerView>(  ViewIds.recyclerview))
                    this.findViewById<RecyclerView>(  ViewIds.recyclerview).addOnScrollListener(this@ConversationListFragment.scrollListener)
                    this.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout).setOnRefreshListener { weakSelf.get()?.reload() }
                    // The spinner starts on so that scroll-triggered paging waits until the
                    // initial load finishes.
                    this.findViewById<SwipeRefreshLayout>(  ViewIds.swipe_refresh_layout).isRefreshing = true
                    // Passing the previous subscription lets the registry replace it instead of
                    // adding a second one when the view is recreated.
                    this@ConversationListFragment.subscription = TypingRegistry.register(
                            { conversationId, _, accountName, isTyping, _, _ ->
                                weakSelf.get()?.adapter?.setAccountTyping(conversationId, accountName, isTyping)
                            },
                            { conversationId, userId, isTyping, _ ->
                                weakSelf.get()?.adapter?.setUserTyping(conversationId, userId, isTyping)
                            }, this@ConversationListFragment.subscription
                    )
                    // Keeps the messages whose conversation belongs to this user and hands the
                    // others back for other listeners. For example, with target user 5 and
                    // messages for c1 at t1 (user 5), c1 at t2 (user 5) and c2 (user 7), it
                    // inserts c1 at t2 and returns a batch holding only the c2 message. If the
                    // fragment, a non-zero user id or the view is missing, the whole batch is
                    // returned unchanged.
                    val messagesListener: (Array<CpConversationMessage>) -> MessageBatch = { conversationMessages ->
                        weakSelf.get()?.let { nonNullSelf ->
                            nonNullSelf.user?.id?.takeIf { it != 0L }?.let { targetedUserId ->
                                nonNullSelf.view?.findViewById<RecyclerView>(  ViewIds.recyclerview)?.let { recycler ->
                                    // Only the most recent conversation of each id is inserted in the list
                                    conversationMessages.asSequence()
                                            .filter { it.conversation?.userId == targetedUserId }
                                            .mapNotNull { it.conversation }
                                            .groupBy { it.id }
                                            .mapNotNull { it.value.maxByOrNull { conversation -> conversation.lastDate } }
                                            .forEach { conversation -> nonNullSelf.adapter.onItemInserted(recycler, conversation) }
                                    // Messages with a null conversation also land here, since
                                    // their userId does not match.
                                    MessageBatch(conversationMessages.asSequence()
                                            .filterNot { it.conversation?.userId == targetedUserId }
                                            .toList()
                                            .toTypedArray())
                                }
                            }
                        } ?: MessageBatch(conversationMessages)
                    }
                    // Swaps out the listener from any previous view; the new one is stored so that
                    // onDestroyView can unregister it.
                    MessageListeners.replaceListener(messagesListener, this@ConversationListFragment.messagesCallback)
                    this@ConversationListFragment.messagesCallback = messagesListener
                    val userUpdateListener: (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit = { userId, _, _, _, _, userDataJson ->
                        weakSelf.get()?.let { nonNullSelf ->
                            if(nonNullSelf.user?.id == userId) {
                                // Updates the adapter only when the user object reports a new name
                                // derived from the JSON.
                                nonNullSelf.user?.updateNameFromUserData(userDataJson)?.let { updatedName ->
                                    nonNullSelf.adapter.updateUserName(userId, updatedName)
                                }
                            }
                        }
                        Unit
                    }
                    // Same replace-then-store order as the message listener above.
                    UserAttributeListeners.replace(userUpdateListener, this@ConversationListFragment.userUpdateCallback)
                    this@ConversationListFragment.userUpdateCallback = userUpdateListener

                    // The initial load runs after every listener is in place, so updates arriving
                    // during it are not lost; posted, as reload needs the fragment's view set.
                    this.post { weakSelf.get()?.reload() }
                }
            }
        }?.let {
            return it
        }
        // Reached only when the inflated root is not a SwipeRefreshLayout.
        return null
    }

    /** @suppress */
    override fun onDestroyView() {
        // Each field takes what its unregister call returns, so the next onCreateView passes that
        // value as the one to replace.
        this.subscription = TypingRegistry.unregister(this.subscription)
        this.messagesCallback = MessageListeners.unregisterListener(this.messagesCallback)
        this.userUpdateCallback = UserAttributeListeners.unregister(this.userUpdateCallback)
        // Listeners are removed before super.onDestroyView, so the callbacks above stop arriving
        // before the view is torn down.
        this.adapter.unsubscribeUserStatuses()
        super.onDestroyView()
        this.clearCache()
    }

    private var cache : HashMap<Any, Any?>? = null
    /**
     * Empties the map if one exists; a null cache is left as is.
     */
    fun clearCache() {
        this.cache?.clear()
    }

    internal companion object {
        /** Extras that carries the [UserAccountAssigner] that prompted to open this Fragment */
        private const val EXTRA_USER = "EXTRA_USER"
        /** The number of [Conversation] to load for each request */
        private const val CONVERSATIONS_PER_PAGE = UsersService.UsersConversationsRequest.PER_PAGE_DEFAULT

        /** @suppress */
        fun newInstance(user: UserAccountAssigner): ConversationListFragment {
            // The user is put in the arguments Bundle, which the framework keeps across fragment
            // recreation, and read back in onCreate.
            ConversationListFragment().apply {
                this.arguments = Bundle().apply { this.putParcelable(EXTRA_USER, user) }
            }.let {
                return it
            }
        }

    }
}
