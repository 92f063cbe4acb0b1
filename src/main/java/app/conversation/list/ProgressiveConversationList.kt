package app.conversation.list

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R
import io.norveno.app.models.Conversation
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils

/**
 * Progressive list of [Conversation]s, built on [ListAdapter].
 *
 * It keeps the online status subscriptions of the users of the listed
 * conversations in sync and offers helpers to update the items
 * (user names, typing states) and to swipe them between inbox and archive.
 */
internal class ProgressiveConversationList(
    conversationsStatus: Conversation.ConversationStatus,
    conversationListItemLayout: ConversationListType
) : ListAdapter<Conversation, Long, Long>(
    vhEmpty = EmptyViewHolderFactory,
    pagingLayoutId = R.layout.li_conversation_progressive,
    vhCustomItem = ConversationViewHolderCreator(conversationListItemLayout = conversationListItemLayout),
    distinctBy = ConversationIdSelector,
    sortBy = LastDateSelector,
    sorted = false
) {

    /**
     * Set on every refresh that replaces the list, never on appends. Swipe listeners capture it
     * and compare it later to detect a refresh in between. Two refreshes in the same millisecond
     * compare equal.
     */
    internal var lastRefreshTime : Long = 0

    override fun isEmptyStateAllowed(): Boolean = true

    /**
     * @param conversationsStatus which is the host's fragment conversation status
     */
    var status: Conversation.ConversationStatus = conversationsStatus

    /**
     * Callback used for [io.norveno.app.models.Session.subscribeOnlineStatus]
     * and [io.norveno.app.models.Session.unsubscribeOnlineStatus].<br/>
     * It refreshes all the items.
     */
    private val onSubscriptionRefreshRequested: () -> Unit = {
        ActivityUtils.runOnMainThread {
            // Posted to the main thread because RecyclerView change notifications must run there.
            // Every item from 0 to itemCount is notified with payload 2.
            notifyItemRangeChanged(0, itemCount, 2)
        }
    }

    /**
     * Anchor is the item with the smallest lastDate. For items dated 500 and 300 it takes the id
     * of the 300 one and time 300. An empty list gives Long.MAX_VALUE for both.
     */
    fun getOldestAnchor() : PagingData = this.asSequence().let { items ->
        items.minByOrNull { it.lastDate }
            ?.let { PagingData(conversationId = it.id, lastDate = it.lastDate) }
            ?: PagingData(conversationId = Long.MAX_VALUE, lastDate = Long.MAX_VALUE)
    }

    fun attachSwipeHelper(recyclerView: RecyclerView) {
        // The callback keeps this list to read lastRefreshTime and to remove swiped rows.
        ItemTouchHelper(ConversationSwipeCallback(progressiveList = this, recyclerView = recyclerView))
            .attachToRecyclerView(recyclerView)
    }

    /**
     * @see Session.unsubscribeOnlineStatus
     */
    fun unsubscribeUserStatuses() {
        // Each user id is sent once. There is no call when the list is empty or there is no
        // current Session.
        this.asSequence().map(UserIdSelector).distinct().toList().takeIf { it.isNotEmpty() }?.let { itemsIdsUsers ->
            Session.current?.unsubscribeOnlineStatus(itemsIdsUsers.toLongArray(), callback = this.onSubscriptionRefreshRequested)
        }
    }

    /**
     * Replace the name of the user of all the [Conversation]s of the given user with [newName]
     *
     * @param userId: the id of the user whose name has changed
     * @param newName: the new name of the user
     */
    fun updateUserName(userId: Long, newName: String) {
        // Only conversations of userId are touched, and the updater yields null for those already
        // holding newName.
        super.updateItems(filter = UserIdMatcher(userId = userId), update = ConversationUserNameUpdater(newName = newName))
    }

    /**
     * Remove a [Conversation] from the list
     * @param conversationId the id of [Conversation] to remove
     */
    fun removeConversation(conversationId: Long) : Boolean = this.removeItemsBy(removeBy = ConversationIdFilter(conversationId = conversationId))

    /**
     * Remove a [Conversation] from the list
     * @param userId the id of the user whose [Conversation]s should be removed
     */
    fun removeUser(userId: Long) : Boolean = this.removeItemsBy(removeBy = UserIdFilter(userId = userId))

    /**
     * Tell to the conversation list if an account is typing.
     *
     * @param conversationId the id of conversation
     * @param name the name of the account who's typing
     * @param typing whether the account is typing
     */
    fun setAccountTyping(conversationId: Long, name: String?, typing: Boolean) {
        super.updateItems(
            filter = ConversationIdMatcher(conversationId = conversationId),
            update = AccountTypingUpdater(typing = typing, name = name)
        )
    }

    /**
     * Set the conversations of the list and update the online status subscriptions of their users
     */
    fun setConversations(conversations : Array<Conversation>?, isLoadingMore: Boolean) {
        // Read before setItems replaces the items, so these are the old users. It is null when
        // appending because the old items stay.
        val previousUsers = (if (isLoadingMore) null else this)?.asSequence()?.map(PreviousUserIdSelector)?.distinct()?.toList()?.takeIf { it.isNotEmpty() }?.toLongArray()
        // Null for null or empty input, which sends the when below to the unsubscribe branch.
        val newUsers = conversations?.asSequence()?.map(UserIdExtractor)?.distinct()?.toList()?.takeIf { it.isNotEmpty() }?.toLongArray()

        if (!isLoadingMore) {
            this.lastRefreshTime = System.currentTimeMillis()
        }

        super.setItems(rs = conversations, animate = isLoadingMore)

        // Old users should be always unsubscribed
        // If new users, subscribe them; if no new users anymore, unsubscribe the previous users
        when {
            // The old ids travel as userIdsOnlineStatus in the same call.
            newUsers != null -> Session.current?.subscribeOnlineStatus(
                userIds = newUsers,
                userIdsOnlineStatus = previousUsers,
                callback = this.onSubscriptionRefreshRequested
            )
            // Reached only when nothing new arrived but the old items held users.
            previousUsers != null -> Session.current?.unsubscribeOnlineStatus(
                userIds = previousUsers, callback = this.onSubscriptionRefreshRequested
            )
        }
    }


    /**
     * Tell to the conversation list if a user is typing.
     *
     * @param conversationId the id of conversation
     * @param userId the id of user who's typing
     * @param typing whether the user is typing
     */
    fun setUserTyping(conversationId: Long, userId: Long, typing: Boolean) {
        super.updateItems(
            filter = ConversationUserMatcher(conversationId = conversationId, userId = userId),
            update = UserTypingUpdater(typing = typing)
        )
    }

    /**
     * Notify to the conversation list that an item is inserted
     */
    fun onItemInserted(recyclerView: RecyclerView, conversation: Conversation) {
        val lm = recyclerView.layoutManager
        // Read before the list changes. Only a LinearLayoutManager can count as on top.
        val isOnTop = lm is LinearLayoutManager && lm.findFirstVisibleItemPosition() == 0
        // Removes any entry with the same id first, so addItem leaves a single copy. The result
        // decides the subscription below.
        val containsConversation = this.removeConversation(conversationId = conversation.id)
        val newPosition = super.addItem(conversation)
        // Acts only if the list was at the top and the new item sorted first.
        if(isOnTop && newPosition == 0 && lm != null) {
            lm.scrollToPosition(0)
        }

        // Users of a conversation that was already listed are not subscribed again.
        if(!containsConversation) {
            Session.current?.subscribeOnlineStatus(userIds = longArrayOf(conversation.userId), callback = this.onSubscriptionRefreshRequested)
        }
    }
}
