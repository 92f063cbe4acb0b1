/*
 * Feeds a RecyclerView chat list whose rows are, in order: the user typing row at 0, the account
 * typing row at 1, the messages from position 2, an optional opened-from-page row, and an optional
 * loading row. Layout resource ids serve as view types: getItemViewType picks a layout, and
 * onCreateViewHolder maps it back to a holder class. Every change to the messages list is followed
 * by a matching notify call so positions stay in step. setMessages also asks ApiClient to mark the
 * newest unseen user message seen, and the reply stamps seen dates on the matching messages under
 * the same lock.
 */
package app.chat.viewholder

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.MessagesService
import io.norveno.app.models.ChatMessage
import io.norveno.app.utils.BindableViewHolder

internal class MessageAdapter : RecyclerView.Adapter<BindableViewHolder<ChatMessage>>() {

    /**
     * Used both to pick the newest unseen message to mark seen and to find the oldest id.
     */
    private object MessageIdSelector : Function1<ChatMessage, Long> {
        override fun invoke(p: ChatMessage): Long = p.conversationMessageId
    }

    /**
     * A non-empty value adds one row after the messages; null and empty are treated alike.
     */
    private var openedFromPage: String? = null
    /**
     * While true, a progress row sits last, after any page row.
     */
    private var loading: Boolean = false
    /**
     * Index i shows at position i + 2; addMessage puts new messages at index 0 and appended pages
     * go at the end.
     */
    val messages: ArrayList<ChatMessage> = ArrayList(0)
    /**
     * Shared with both typing holders, which are built with it rather than bound to a message.
     */
    private val participants: Participants = Participants()

    // The first two positions hold the typing rows
    fun Int.toMessageIndex(): Int = this-2
    /**
     * Example: 3 messages, loading on and a page set gives 3 + 2 + 1 = 6; with no page it is 5.
     */
    private fun getFooterIndex(): Int = if(loading) {
        val pageRowCount = if(openedFromPage.isNullOrEmpty()) {0} else {1}
        messages.size + 2 + pageRowCount
    } else {-1}

    /**
     * Example: 3 messages and a page give 5, the slot just after the last message and before any
     * footer.
     */
    private fun getOpenedFromPageIndex(): Int = if(openedFromPage.isNullOrEmpty()) {-1} else { messages.size + 2 }

    /**
     * Example: 3 messages, a page set and loading on gives 3 + 2 + 1 + 1 = 7 rows.
     */
    override fun getItemCount(): Int {
        val messageCount = messages.size + 2
        val pageRowCount = if(openedFromPage.isNullOrEmpty()) {0} else {1}
        val loadingRowCount = if(loading) {1} else {0}
        return messageCount + pageRowCount + loadingRowCount
    }

    /**
     * Checks run in row order; position 0 and anything below it map to the user typing row, and
     * any later position that is neither the page row nor the footer still falls back to the
     * progress layout.
     */
    override fun getItemViewType(position: Int): Int = synchronized(this.messages) {
        when {
            position <= 0 -> R.layout.li_chat_message_typing_user
            position == 1 -> R.layout.li_chat_message_typing_account
            // Each message chooses its own row layout.
            position.toMessageIndex() < this.messages.size -> this.messages[position.toMessageIndex()].chatItemLayout
            position == this.getOpenedFromPageIndex() -> R.layout.li_chat_conversation_opened_from_url
            position == this.getFooterIndex() -> R.layout.li_chat_progressive
            else -> R.layout.li_chat_progressive
        }
    }

    /**
     * The view type is the layout id; any type not listed, including the progress layout, builds a
     * ProgressiveHolder. Message holders receive this adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<ChatMessage> = when(viewType) {
        R.layout.li_chat_action                  -> ChatMessageHolder.MessageHolder.ActionMessageHolder(parent)
        R.layout.li_chat_conversation_opened_from_url -> ChatMessageHolder.UrlConversationHolder(parent)
        R.layout.li_chat_message_content_account -> ChatMessageHolder.MessageHolder.BaseMessageHolder.ContentMessageHolder.AccountContentMessageHolder(parent, this)
        R.layout.li_chat_message_content_user    -> ChatMessageHolder.MessageHolder.BaseMessageHolder.ContentMessageHolder.UserContentMessageHolder(parent, this)
        R.layout.li_chat_message_rich_account    -> ChatMessageHolder.MessageHolder.BaseMessageHolder.RichMessageHolder.RichAccountMessageHolder(parent, this)
        R.layout.li_chat_message_typing_account  -> ChatMessageHolder.TypingMessageHolder.AccountTypingHolder(parent, this.participants)
        R.layout.li_chat_message_typing_user     -> ChatMessageHolder.TypingMessageHolder.UserTypingHolder(parent, this.participants)
        else                                     -> ChatMessageHolder.ProgressiveHolder(parent)
    }

    /**
     * RecyclerView binds through the payload overload below, so this one does nothing.
     */
    override fun onBindViewHolder(holder: BindableViewHolder<ChatMessage>, position: Int) = Unit

    override fun onBindViewHolder(holder: BindableViewHolder<ChatMessage>, position: Int, payloads: MutableList<Any>) {
        // Negative for the two typing rows.
        val messageIndex = position.toMessageIndex()
        synchronized(this.messages) {
            when {
                // Typing rows get no message; they show what their Participants hold.
                position == 0 || position == 1 ->
                    holder.bindWithPayloads(null, 0)
                // Rows after the messages get no message; only the URL row takes the page.
                messageIndex < 0 || this.messages.size <= messageIndex -> {
                    // The footer row has nothing bound.
                    if(holder is ChatMessageHolder.UrlConversationHolder) {
                        holder.setUrlText(this.openedFromPage)
                    }
                }
                // A partial update hands each payload to message holders; with no payload, or for
                // other holders, the message is fully bound with its position.
                holder is ChatMessageHolder.MessageHolder.BaseMessageHolder && payloads.isNotEmpty() ->
                    payloads.forEach { holder.applyPayload(it, messageIndex) }
                else -> holder.bindWithPayloads(this.messages[messageIndex], position)
            }
        }
    }

    /**
     * Row 1 is refreshed only when the account typist reports a change.
     */
    fun updateAccountTyping(accountId: Long, isTyping: Boolean, typingText: String?, isNote: Boolean) {
        if(this.participants.account.update(isTyping = isTyping, id = accountId, typingText = typingText, isNote = isNote)) {
            this.notifyItemChanged(1)
        }
    }

    /**
     * UserTypist.update always returns true, so row 0 is refreshed on every call.
     */
    fun updateUserTyping(userId: Long, isTyping: Boolean, typingText: String?, userName: String?) {
        if(this.participants.user.update(isTyping = isTyping, id = userId, typingText = typingText, userName = userName)) {
            this.notifyItemChanged(0)
        }
    }

    fun setOpenedFromPage(page: String?) {
        // As in getOpenedFromPageIndex, an empty page counts as no row.
        val hadPage = !this.openedFromPage.isNullOrEmpty()
        // Position of the row being removed, taken before the page is cleared
        val previousIndex = this.getOpenedFromPageIndex()
        this.openedFromPage = page
        // Page to page refreshes the row, page to none removes it at its old position, and none to
        // page inserts it. None to none notifies nothing.
        when {
            hadPage && !page.isNullOrEmpty() -> this.notifyItemChanged(this.getOpenedFromPageIndex())
            hadPage && page.isNullOrEmpty() -> this.notifyItemRemoved(previousIndex)
            hadPage.not() && !page.isNullOrEmpty() -> this.notifyItemInserted(this.getOpenedFromPageIndex())
        }
    }

    fun setLoading(loading: Boolean) {
        // Only a real change of state notifies, so repeated calls with the same value do nothing.
        if(loading && this.loading.not()) {
            this.loading = true
            // The row is inserted last, after the messages and the opened-from-URL row.
            this.notifyItemInserted(this.getFooterIndex())
        } else if(loading.not() && this.loading) {
            // Taken while loading is still true, since getFooterIndex returns -1 once it is
            // cleared.
            val footerIndex = this.getFooterIndex()
            this.loading = false
            this.notifyItemRemoved(footerIndex)
        }
    }

    /**
     * An empty list is ignored entirely, so it neither clears the list nor marks anything seen.
     */
    fun setMessages(chatMessages: List<ChatMessage>, append: Boolean = false) {
        if(chatMessages.isNotEmpty()) {
            synchronized(this.messages) {
                // The position just past the last message. Example: 3 messages give 5, so
                // appending 4 inserts at positions 5 to 8.
                val preSize = 2 + this.messages.size
                if (append) {
                    this.messages.addAll(chatMessages)
                    this.notifyItemRangeInserted(preSize, chatMessages.size)
                    // Refreshes the row just above the new block with a payload. Example: preSize
                    // 5 refreshes position 4; with no earlier messages it is position 1, the
                    // account typing row.
                    this.notifyItemChanged(preSize - 1, emptyPayloadChanged)
                } else {
                    if (preSize > 2) {
                        this.messages.clear()
                    }
                    this.messages.addAll(chatMessages)
                    this.notifyDataSetChanged()
                }
            }
            // Sends one request per batch, for the unseen user message with the highest id in the
            // incoming list only.
            chatMessages.asSequence().filter(UNSEEN_USER_MESSAGE_FILTER).maxByOrNull(MessageIdSelector)?.let {
                this.markMessageSeen(it)
            }
        }
    }

    private fun markMessageSeen(message: ChatMessage) {
        // The reply lists message ids; each one still in the list gets the current time in seconds
        // as its seen date.
        ApiClient.markMessagesSeen(conversationMessageId = message.conversationMessageId) {
            synchronized(this.messages) { it.messages?.forEach { messageId ->
                val found = this.messages.find { it.conversationMessageId == messageId }
                found?.seenDate = System.currentTimeMillis() / 1000
            } }
        }
    }

    /**
     * A null message is ignored. Otherwise the retry request is stored and the message's row is
     * refreshed.
     */
    fun setRetryRequest(message: ChatMessage?, retryRequest: MessagesService.MessagesAddRequest) {
        message?.let {
            it.sendingErrorRequestRetry = retryRequest
            this.notifyMessageChanged(it)
        }
    }

    /**
     * Finds the row by id at index + 2 and notifies nothing when the id is absent. With
     * runOnMainThread the lookup runs without taking the lock.
     */
    fun notifyMessageChanged(newMessage: ChatMessage, runOnMainThread: Boolean = false) {
        val runnable: () -> Unit = {
            val foundIndex = this.messages.indexOfFirst {it.conversationMessageId == newMessage.conversationMessageId}
            if (foundIndex >= 0) {
                this.notifyItemChanged(foundIndex + 2, emptyPayloadItemChanged)
            }
        }
        when {
            runOnMainThread -> runnable()
            else -> synchronized(this.messages) {
                runnable()
            }
        }
    }

    fun onMessageSent(message: ChatMessage?, conversationMessageId: Long) {
        // An id of 0 counts as no id, so the message is left as it is.
        if(message != null && conversationMessageId != 0L) {
            message.sendingErrorRequestRetry = null
            // Set before notifyMessageChanged, which finds the row by this id.
            message.conversationMessageId = conversationMessageId
            this.notifyMessageChanged(message)
        }
    }

    fun addMessage(newMessage: ChatMessage) {
        synchronized(this.messages) {
            // Index 0 maps to position 2, directly under the typing rows.
            this.messages.add(0, newMessage)
            this.notifyItemInserted(2)
        }
    }

    fun clearMessages() {
        synchronized(this.messages) {
            val messageCount = this.messages.size
            if(messageCount != 0) {
                this.messages.clear()
                this.notifyItemRangeRemoved(2, messageCount)
            }
        }
    }

    fun updateSeenDate(conversationMessageId: Long, seenDate: Long) {
        synchronized(this.messages) {
            // Does nothing unless the given id is in the list.
            if(this.messages.any { it.conversationMessageId == conversationMessageId }) {
                // Stamps every unseen message with an id up to the given one, then refreshes from
                // the smallest such index to the end. Example: 5 messages with matches at indices
                // 1 and 3 refresh 4 rows from position 3.
                this.messages.asSequence().mapIndexedNotNull { index, chatMessage ->
                    if (chatMessage.isUnseen && chatMessage.conversationMessageId <= conversationMessageId) {
                        chatMessage.seenDate = seenDate
                        index
                    } else null
                }.minOrNull()?.let {
                    this.notifyItemRangeChanged(it + 2, this.messages.size - it, emptyPayloadRangeChanged)
                }
            }
        }
    }

    companion object {
        /**
         * Each is passed as a payload, so message holders take the applyPayload path instead of a
         * full bind.
         */
        val emptyPayloadItemChanged = arrayOfNulls<Any>(0)
        val emptyPayloadRangeChanged = arrayOfNulls<Any>(0)
        val emptyPayloadChanged = arrayOfNulls<Any>(0)
    }

    /**
     * Messages found by id are replaced in place; any others are added at the top through
     * addMessage once the lock is released.
     */
    fun updateMessages(chatMessages: List<ChatMessage>) {
        chatMessages.forEach { updatedMessage ->
            var handled = false
            synchronized(this.messages) {
                val foundIndex = this.messages.indexOfFirst { it.conversationMessageId == updatedMessage.conversationMessageId }
                if(foundIndex != -1) {
                    this.messages[foundIndex] = updatedMessage
                    this.notifyItemChanged((foundIndex+2))
                    handled = true
                }
            }
            if(handled.not()) {
                this.addMessage(updatedMessage)
            }
        }
    }

    /**
     * Returns Long.MAX_VALUE when there are no messages.
     */
    fun getOldestMessageId(): Long = synchronized(this.messages) { this.messages.asSequence().map(MessageIdSelector).minOrNull() ?: java.lang.Long.MAX_VALUE }

    /**
     * Keeps unseen user messages only, skipping any whose id is 0, the same value onMessageSent
     * treats as no id.
     */
    private object UNSEEN_USER_MESSAGE_FILTER : Function1<ChatMessage, Boolean> {override fun invoke(p: ChatMessage): Boolean =
            (p.isUserMessage() && p.isUnseen && p.conversationMessageId != 0L)
    }
}
