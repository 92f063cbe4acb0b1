/*
 * Shows the current inbox's conversations as a paged list split into Inbox and Done tabs.
 * onViewCreated builds the views and registers typing, message and user-update callbacks in shared
 * registries. Each callback is stored so that the next registration replaces it and onDestroyView
 * removes it. reloadConversations loads the first page, and loadOlderConversations loads further
 * pages as the user scrolls. Both stamp requestMarker, so only the newest request's answer is
 * applied.
 */
package app.conversation.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.InboxRefreshListeners
import app.chat.MessageBatch
import app.chat.MessageListeners
import app.chat.TypingCallbacks
import app.chat.TypingRegistry
import app.chat.UserAttributeListeners
import app.inbox.scroller.InboxView
import app.navigation.ConversationNavigator
import com.google.android.material.tabs.TabLayout
import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.MainActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.ConversationsService.ConversationsFilterRequest
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.utils.InfiniteScrollListener
import io.norveno.app.utils.weak
import org.json.JSONObject

/**
 * The main section of MainActivity: the conversations of the current inbox (conversations/filter),
 * in an Inbox and a Done tab, with the inbox chooser and scroller above them.
 */
internal class ConversationsFragment : Fragment() {

    /**
     * Created with the fragment rather than its view, so the adapter's status and contents outlive
     * view destruction.
     */
    private val adapter = ProgressiveConversationList(Conversation.ConversationStatus.INBOX, ConversationListType.APP_CONVERSATION_LIST)

    /** Header, scroller and grid of inboxes; also the "detail" that back and app switches close. */
    private var inboxView: InboxView? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** Start time of the latest request; an answer to an older one is dropped. */
    private var requestMarker: Long = 0
    /** A deep link asked for before the view existed, opened once it does. */
    private var pendingDeepLinkAction: ((ConversationsFragment) -> Unit)? = null

    /**
     * These fields hold the instances last registered. Each is passed back as the old one on the
     * next registration, so recreating the view never doubles them.
     */
    private var typingSubscription: TypingCallbacks? = null
    private var messagesCallback: ((Array<CpConversationMessage>) -> MessageBatch)? = null
    private var userUpdateCallback: ((Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit)? = null

    /**
     * Reaches the fragment only through a weak reference, so scroll events do nothing once the
     * fragment is gone.
     */
    private val scrollListener: InfiniteScrollListener = this.weak().let { weakSelf ->
        InfiniteScrollListener { listener -> weakSelf.get()?.loadOlderConversations(listener) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_conversations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val weakSelf = this.weak()

        this.recyclerView = view.findViewById<RecyclerView>(R.id.fragment_conversations__list).also { recycler ->
            recycler.adapter = this.adapter
            this.adapter.attachSwipeHelper(recycler)
            recycler.addOnScrollListener(this.scrollListener)
        }
        this.swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.fragment_conversations__swipe_refresh).apply {
            setOnRefreshListener {
                // A pull also refreshes the inbox counts of the scroller.
                ApiClient.getInboxes({ inboxes -> Session.current?.let { it.updateInboxes(inboxes, Session.currentInbox) } })
                // If the fragment is gone, the reload is skipped; the inbox request still runs.
                weakSelf.get()?.reloadConversations()
            }
        }
        view.findViewById<TabLayout>(R.id.fragment_conversations__tabs).apply {
            // Only statuses with a non-negative tabPosition get a tab, ordered by that position.
            // INBOX is labelled inbox and every other status done. The tab matching the adapter's
            // status is selected as it is added, before any listener exists, so this first
            // selection triggers no reload.
            Conversation.ConversationStatus.values().filter { it.tabPosition >= 0 }.sortedBy { it.tabPosition }.forEach { status ->
                addTab(newTab().setText(if (status == Conversation.ConversationStatus.INBOX) R.string.inbox else R.string.done).setTag(status),
                    status.tabPosition == this@ConversationsFragment.adapter.status.tabPosition)
            }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The tab's tag holds its status. Setting it on the adapter before reloading
                    // makes the request ask for that status.
                    weakSelf.get()?.let { self ->
                        (tab.tag as? Conversation.ConversationStatus)?.let { self.adapter.status = it }
                        self.reloadConversations()
                    }
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }

        // The InboxView is itself an inbox-refresh listener. It is added under the registry's lock
        // so the addition cannot overlap a dispatch snapshot.
        this.inboxView = InboxView(this, view).also { inboxView ->
            synchronized(InboxRefreshListeners) { InboxRefreshListeners.add(inboxView) }
        }

        // Passing the current subscription lets the registry drop the previous one when the view
        // is recreated.
        this.typingSubscription = TypingRegistry.register(
            { conversationId, _, name, isTyping, _, _ -> weakSelf.get()?.adapter?.setAccountTyping(conversationId, name, isTyping) },
            { conversationId, userId, isTyping, _ -> weakSelf.get()?.adapter?.setUserTyping(conversationId, userId, isTyping) },
            this.typingSubscription)

        // New messages raise (or insert) their conversation when it belongs to the shown inbox and
        // tab, and take it out of the list otherwise. No message is claimed: the whole batch is
        // returned, so notifications go on as without this list.
        val messagesListener: (Array<CpConversationMessage>) -> MessageBatch = { conversationMessages ->
            weakSelf.get()?.let { self ->
                self.recyclerView?.let { recycler ->
                    val inbox = Session.currentInbox
                    // Keeps one entry per conversation id, the one with the latest lastDate:
                    // messages for conversation 7 with lastDates 100 and 200 leave the 200 copy. A
                    // conversation counts as shown only if an inbox is selected, its assigner type
                    // and id match that inbox, and its status is among the adapter's. With no
                    // current inbox, every conversation falls in others.
                    val (shown, others) = conversationMessages.asSequence().mapNotNull { it.conversation }
                        .groupBy { it.id }
                        .mapNotNull { it.value.maxByOrNull { conversation -> conversation.lastDate } }
                        .partition { conversation ->
                            inbox != null && conversation.assignerType == inbox.assignerType && conversation.assignerId == inbox.id
                                    && conversation.status in self.adapter.status
                        }
                    // Each id appears once after grouping, so no conversation is both removed and
                    // inserted.
                    others.forEach { conversation -> self.adapter.removeConversation(conversation.id) }
                    shown.forEach { conversation -> self.adapter.onItemInserted(recycler, conversation) }
                }
            }
            MessageBatch(conversationMessages)
        }
        // The old listener is swapped for the new one, then the field remembers the new one for
        // the next replacement and for removal.
        MessageListeners.replaceListener(messagesListener, this.messagesCallback)
        this.messagesCallback = messagesListener

        // attribute:set renames the user in every listed conversation of theirs.
        val userUpdateListener: (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit = { userId, _, _, _, _, userDataJson ->
            UserAccountAssigner.getNameFromUserData(userDataJson)?.let { name -> weakSelf.get()?.adapter?.updateUserName(userId, name) }
            Unit
        }
        // Same replace-and-remember pattern as the message listener.
        UserAttributeListeners.replace(userUpdateListener, this.userUpdateCallback)
        this.userUpdateCallback = userUpdateListener

        // openDeepLinkConversation returns Unit, never null, so the first page loads here only
        // when no deep link is pending. A pending action is cleared before it runs, so it runs
        // once.
        this.pendingDeepLinkAction?.let { action ->
            this.pendingDeepLinkAction = null
            this.openDeepLinkConversation(action)
        } ?: this.reloadConversations()
    }

    /**
     * Loads the first page of the current inbox's conversations for the selected tab.
     */
    fun reloadConversations() {
        // Nothing loads without a current app or before the view exists.
        val app = Session.currentApp ?: return
        val swipeRefreshLayout = this.swipeRefreshLayout ?: return
        // Each request overwrites requestMarker with its start time, and an answer is applied only
        // if no later request began. Example: a refresh at 1000 followed by another at 1500 leaves
        // the first answer comparing 1000 with 1500, so it is dropped. Paging shares the marker,
        // so a refresh also voids a pending older page.
        val timestampRequest = System.currentTimeMillis().also { this.requestMarker = it }
        swipeRefreshLayout.isRefreshing = true
        val weakSelf = this.weak()
        ApiClient.getConversations(ConversationsFilterRequest(app.appId).status(this.adapter.status).perPage(CONVERSATIONS_PER_PAGE),
            onSuccess = { conversations ->
                weakSelf.get()?.takeIf { it.requestMarker == timestampRequest }?.apply {
                    this.adapter.setConversations(conversations, false)
                    this.swipeRefreshLayout?.isRefreshing = false
                    // Only a full page suggests older ones.
                    this.scrollListener.setHasMore(conversations.size == CONVERSATIONS_PER_PAGE)
                    this.scrollListener.reset()
                    // Ends the progress dialog of an app change, which waits for this list.
                    (this.activity as? MainActivity)?.dismissDialog()
                }
            },
            onFailure = { error ->
                weakSelf.get()?.takeIf { it.requestMarker == timestampRequest }?.apply {
                    this.adapter.setConversations(null, false)
                    this.swipeRefreshLayout?.isRefreshing = false
                    (this.activity as? MainActivity)?.dismissDialog()
                    this.recyclerView?.let { recycler -> ErrorRx.Error.showErrorSnackbar(this.activity, recycler, error) }
                }
            })
    }

    /**
     * Loads the page older than the oldest listed conversation; nothing while a refresh runs.
     */
    private fun loadOlderConversations(listener: InfiniteScrollListener) {
        val app = Session.currentApp ?: return
        // != false skips paging both while a refresh runs and when the view is gone, since a null
        // layout also differs from false.
        if (this.swipeRefreshLayout?.isRefreshing != false) return
        val timestampRequest = System.currentTimeMillis().also { this.requestMarker = it }
        this.adapter.refreshAll()
        // The next page starts from the oldest listed conversation's lastDate and id.
        val anchor = this.adapter.getOldestAnchor()
        val weakSelf = this.weak()
        ApiClient.getConversations(ConversationsFilterRequest(app.appId).status(this.adapter.status).perPage(CONVERSATIONS_PER_PAGE)
                .pageFromDate(anchor.lastDate)
                .pageFromConversationId(anchor.conversationId),
            onSuccess = { conversations ->
                weakSelf.get()?.takeIf { it.requestMarker == timestampRequest }?.apply {
                    // true marks an older page, unlike the false passed by reloadConversations.
                    this.adapter.setConversations(conversations, true)
                    listener.setHasMore(conversations.size == CONVERSATIONS_PER_PAGE)
                    listener.reset()
                }
            },
            onFailure = { error ->
                weakSelf.get()?.takeIf { it.requestMarker == timestampRequest }?.apply {
                    this.adapter.setConversations(null, true)
                    // These errors would fail again, so paging stops.
                    listener.setHasMore(!(error?.isAppInsolventError() == true || error?.isAppBannedError() == true || error?.isUserUnauthorizedError() == true))
                    listener.reset()
                    this.recyclerView?.let { recycler -> ErrorRx.Error.showErrorSnackbar(this.activity, recycler, error) }
                }
            })
    }

    /**
     * Opens the conversation of MainActivity's deep link, if any, then runs [then] on this
     * fragment. Before the view exists both wait for it.
     */
    fun openDeepLinkConversation(then: (ConversationsFragment) -> Unit) {
        // Only the latest waiting action is kept; an earlier one not yet run is overwritten.
        if (this.view == null) {
            this.pendingDeepLinkAction = then
            return
        }
        // Falls back to 0 when the activity is not a MainActivity or has no deep link, and 0 opens
        // nothing.
        val conversationId = (this.activity as? MainActivity)?.getDeepLinkConversation()?.consumeConversationId() ?: 0L
        if (conversationId != 0L) {
            val weakSelf = this.weak()
            // The chat opens only if the fragment still has an activity when the conversation
            // arrives; a failure shows a snackbar over the list.
            ApiClient.getConversation(conversationId,
                onSuccess = { conversation -> weakSelf.get()?.activity?.let { ChatActivity.launchChat(it, conversation, true) } },
                onFailure = { error ->
                    weakSelf.get()?.let { self -> self.recyclerView?.let { ErrorRx.Error.showErrorSnackbar(self.activity, it, error) } }
                })
        }
        // then runs at once and does not wait for the conversation fetch.
        then(this)
    }

    /** The inbox scroller, which back presses and app switches collapse. */
    fun getDetailController(): InboxView? = this.inboxView

    /** Collapses the inbox scroller and, on tablets, closes the chat or user shown beside the list. */
    fun closeDetail() {
        this.inboxView?.collapseScroller()
        this.activity?.let { ConversationNavigator.popBackStackTo(it) }
    }

    /** @return true when the inbox scroller was open and is now collapsed */
    fun closeDetailIfOpen(): Boolean = this.inboxView?.collapseScroller() == true

    /**
     * Undoes every registration made in onViewCreated, so shared registries stop calling into a
     * dead view. Each unregister returns null, which clears its field. The adapter itself is kept
     * for the next view.
     */
    override fun onDestroyView() {
        this.inboxView?.let { inboxView -> synchronized(InboxRefreshListeners) { InboxRefreshListeners.remove(inboxView) } }
        this.inboxView = null
        this.typingSubscription = TypingRegistry.unregister(this.typingSubscription)
        this.messagesCallback = MessageListeners.unregisterListener(this.messagesCallback)
        this.userUpdateCallback = UserAttributeListeners.unregister(this.userUpdateCallback)
        this.adapter.unsubscribeUserStatuses()
        this.recyclerView?.removeOnScrollListener(this.scrollListener)
        this.recyclerView = null
        this.swipeRefreshLayout = null
        super.onDestroyView()
    }

    /**
     * Also serves as the full-page test that decides whether more pages may exist.
     */
    private companion object {
        /** The number of [Conversation]s asked for each page */
        const val CONVERSATIONS_PER_PAGE = ConversationsFilterRequest.PER_PAGE_DEFAULT
    }
}
