/*
 * Renders each kind of row in a chat message list: a banner for a conversation opened from a URL,
 * a progress row, assignment actions, text messages with attachments, rich messages and typing
 * indicators. Every holder implements resetViews and onBind, and subclasses call the superclass
 * first so that the shared date, avatar and delivery views are handled before their own. Message
 * holders keep a weak reference to the MessageAdapter, which they use to find the neighbouring
 * message and to report changes after a resend. applyPayload lets partial updates refresh only the
 * date, avatar, delivery or send-status views.
 */
package app.chat.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Ws
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.ChatAttachmentViewUtils
import io.norveno.app.utils.LinkMovementTextView
import io.norveno.app.utils.StateNoteLinearLayout
import io.norveno.app.utils.select
import io.norveno.app.utils.toWeakReference
import java.lang.ref.WeakReference

/**
 * Root of a sealed hierarchy, so every row type the list can show is one of the nested holder
 * classes.
 */
internal sealed class ChatMessageHolder constructor(messagesRecyclerView: ViewGroup, @LayoutRes holderLayout: Int) : BindableViewHolder<ChatMessage>(messagesRecyclerView, holderLayout) {
    
    /**
     * Holder for the row showing the URL a conversation was opened from; its text is pushed
     * through setUrlText rather than taken from a ChatMessage.
     */
    internal class UrlConversationHolder(parent: ViewGroup) : ChatMessageHolder(parent, R.layout.li_chat_conversation_opened_from_url) {
    
        /**
         * Nothing is bound from the message here; the row's only content comes from setUrlText.
         */
        override fun resetViews(position: Int, payload: Any) {}
        override fun onBind(item: ChatMessage, position: Int, payload: Any) {}
    
        /**
         * Looks the view up again on every call, and passing null clears the text.
         */
        fun setUrlText(urlText: String?) {
            val view: TextView = this.itemView.findViewById<LinkMovementTextView>(ViewIds.li_chat__conversation_opened_from_url)
            view.text = urlText
        }
    }
    
    /**
     * Holder for a progress row, whose layout needs no data from the message.
     */
    internal class ProgressiveHolder(parent: ViewGroup) : ChatMessageHolder(parent, R.layout.li_chat_progressive) {
        override fun resetViews(position: Int, payload: Any) {
            // no op
        }
    
        override fun onBind(item: ChatMessage, position: Int, payload: Any) {
            // no op
        }
    
    }
    
    /**
     * Holders whose rows are built from a ChatMessage; the private constructor keeps the set of
     * subclasses to those nested here.
     */
    internal sealed class MessageHolder private constructor(
        messagesRecyclerView: ViewGroup,
        @LayoutRes holderLayout: Int
    ) : ChatMessageHolder(messagesRecyclerView, holderLayout) {
    
        /**
         * Shows an assignment action as sender, action text and an optional assignee.
         */
        internal class ActionMessageHolder(parent: ViewGroup) : MessageHolder(parent, R.layout.li_chat_action) {
    
            private val fromView: TextView = this.itemView.findViewById(R.id.li_chat__action_from)
            private val actionView: TextView = this.itemView.findViewById(R.id.li_chat__action)
            private val toView: TextView = this.itemView.findViewById(R.id.li_chat__action_to)
    
            /**
             * The assignee view starts hidden and becomes visible again only when onBind finds an
             * assignee to show.
             */
            override fun resetViews(position: Int, payload: Any) {
                this.fromView.text = null
                this.actionView.text = null
                this.toView.visibility = View.GONE
    
    
            }
    
            /**
             * The sender and the assignee each get a provider icon, but the assignee view is
             * filled only when it will be shown.
             */
            override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                this.fromView.text = item.getSenderName(this.fromView.context)
                ChatAttachmentViewUtils.setProviderIcon(this.fromView, item)
                this.actionView.text = item.getAction(this.actionView.resources)
                // The assignee is hidden both when there is no assigner and when the action is a
                // self-assignment, so the same name never appears twice in one row.
                item.assigner?.let { minimalUser ->
                    if (item.isSelfAssignmentAction()) {
                        this.toView.visibility = View.GONE
                    } else {
                        // A user without a name shows the "nobody" string rather than an empty
                        // label.
                        this.toView.text = minimalUser.name ?: this.toView.resources.getString(R.string.nobody)
                        this.toView.visibility = View.VISIBLE
                        ChatAttachmentViewUtils.setProviderIcon(this.toView, minimalUser)
                    }
                } ?: run {
                    this.toView.visibility = View.GONE
                }
            }
        }
    
        /**
         * Adds the views shared by content and rich messages: date separator, avatar, sent time
         * and delivery information.
         */
        internal sealed class BaseMessageHolder(messagesRecyclerView: ViewGroup, adapter: MessageAdapter, @LayoutRes holderLayout: Int) : MessageHolder(messagesRecyclerView, holderLayout) {
    
            /**
             * Held weakly so the holder does not keep the adapter alive; every use checks get()
             * for null and then does nothing.
             */
            protected val adapterRef: WeakReference<MessageAdapter> = adapter.toWeakReference()
    
            private val dateView: TextView = this.itemView.findViewById(R.id.li_chat__date)
            private val avatarView: ImageView = this.itemView.findViewById(R.id.li_chat__message_icon)
            val contentLayout: LinearLayout = this.itemView.findViewById(R.id.li_chat__message_contentlayout)
            private val sentTimeView: TextView = this.itemView.findViewById(R.id.li_chat__message_sent_time)
            private val deliverInfoView: TextView = this.itemView.findViewById(R.id.li_chat__deliver_info)
    
            override fun resetViews(position: Int, payload: Any) {
                this.dateView.visibility = View.GONE
                this.avatarView.visibility = View.GONE
                this.sentTimeView.text = null
            }
    
            /**
             * Date and time strings come already formatted from the message; the adapter is needed
             * only to find the neighbouring message.
             */
            override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                this.dateView.text = item.sentDateFormatted
                this.sentTimeView.text = item.sentTimeFormatted
    
                // A text value of 0 means the delivering state has no label, so the delivery line
                // is hidden rather than given an empty string.
                item.deliveringState.also { ds ->
                    if(ds.text != 0) {
                        this.deliverInfoView.setText(ds.text)
                        this.deliverInfoView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ds.icon, 0)
                        this.deliverInfoView.visibility = View.VISIBLE
                    } else {
                        this.deliverInfoView.visibility = View.GONE
                    }
                }
    
    
                // The adapter position is converted with toMessageIndex before the message list is
                // indexed, so holders that are not messages do not shift the lookup.
                adapterRef.get()?.also { messageAdapter ->
                    this@BaseMessageHolder.updateDateAndAvatar(with(messageAdapter) { position.toMessageIndex() })
                }
    
                this.updateDeliveryIcon()
            }
    
    
            /**
             * Handles partial updates: emptyPayloadChanged recomputes only the date and avatar,
             * and both range and item changes redraw only the delivery icon, so the text is not
             * bound again.
             */
            open fun applyPayload(payload: Any, position: Int) {
                when(payload) {
                    MessageAdapter.emptyPayloadChanged -> this.updateDateAndAvatar(position)
                    MessageAdapter.emptyPayloadRangeChanged,
                    MessageAdapter.emptyPayloadItemChanged -> this.updateDeliveryIcon()
                }
            }
    
            /**
             * The message compared against is the one at position + 1 in the adapter's messages
             * list, which this code treats as the previous message.
             */
            private fun updateDateAndAvatar(position: Int) {
                item?.also { thisMessage ->
    
                    val displayDateSeparator: Boolean
                    // The message is null when the adapter is gone, its list is null, or position
                    // + 1 is past the end; in those cases the date is always shown.
                    val previousMessage: ChatMessage?
                    adapterRef.get().let { messageAdapter ->
                        val nextMessagePosition = position + 1
                        val messages = messageAdapter?.messages
                        //noinspection FoldInitializerAndIfToElvis
                        previousMessage = if(messageAdapter == null || messages == null) {
                            null
                        } else {
                            messages.getOrNull(nextMessagePosition)
                        }
                        // For example, if the messages at indexes 3 and 4 share a date, binding
                        // index 3 hides its date; if index 4 is from an earlier day, the date
                        // shows.
                        displayDateSeparator = previousMessage != null && previousMessage.equalsByDate(thisMessage)
                    }
                    // The date is hidden when the adjacent message has the same date
                    this.dateView.visibility = displayDateSeparator.select(View.GONE, View.VISIBLE)
                    // The avatar depends on the same previous message, so a run of messages can
                    // show it once instead of on every row.
                    if(thisMessage.shouldDisplayChatAvatarName(previousMessage)) {
                        this.avatarView.visibility = View.VISIBLE
                        ChatAttachmentViewUtils.loadMessageAvatar(this.avatarView, thisMessage)
                    } else {
                        this.avatarView.visibility = View.GONE
                    }
                }
            }
    
            /**
             * Protected so subclasses can redraw the icon on a payload update without running a
             * full bind.
             */
            protected fun updateDeliveryIcon() {
                val iconResource: Int  = this.item?.run {
                    // Only messages that are not user messages, have a conversationMessageId other
                    // than 0 and are not notes get a check mark; single when unseen, double once
                    // seen.
                    if(!this.isUserMessage() && this.conversationMessageId != 0L && this.isNote.not()) {
                        if(this.isUnseen) {
                            R.drawable.ic_check_blue_12dp
                        } else {
                            R.drawable.ic_doublecheck_blue_12dp
                        }
                    } else {
                        // The empty drawable is also used when no item is bound, so the icon left
                        // by a recycled row is always replaced.
                        R.drawable.empty
                    }
                } ?: R.drawable.empty
                // The icon goes at the start of the sent-time text, which resetViews clears, so
                // the two stay paired.
                this.sentTimeView.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0)
            }
    
            /**
             * Adds the message text with a show more or show less toggle, plus attachments, for
             * both account and user messages.
             */
            internal sealed class ContentMessageHolder(messagesRecyclerView: ViewGroup,
                                          adapter: MessageAdapter,
                                          @LayoutRes holderLayout: Int
            ) : BaseMessageHolder(messagesRecyclerView, adapter, holderLayout) {
    
                /**
                 * Account-side message that tracks its sending state and can resend after a
                 * failure.
                 */
                internal class AccountContentMessageHolder(parent: ViewGroup, adapter: MessageAdapter)
                        : ContentMessageHolder(parent, adapter, R.layout.li_chat_message_content_account) {
    
                    /**
                     * Progress and error views are never both visible; refreshSendStatus chooses
                     * between them.
                     */
                    private val progressView: View = this.itemView.findViewById(R.id.li_chat__message_progress)
                    private val errorView: View = this.itemView.findViewById(R.id.li_chat__message_error)
    
                    init {
                        // The listener holds only a weak reference so the view does not keep the
                        // holder reachable.
                        val refHolder = this.toWeakReference()
                        // A click retries sending a message whose sending failed
                        this.itemView.setOnClickListener { view ->
                            refHolder.get()?.also { holder: AccountContentMessageHolder ->
                                holder.item?.also { thisMessage ->
                                    thisMessage.sendingErrorRequestRetry?.also { request ->
                                        thisMessage.sendingErrorRequestRetry = null
                                        // The retry request is cleared before this call, so the
                                        // row switches from the error view to the progress view
                                        // while the resend runs.
                                        holder.refreshSendStatus()
                                        // On success the message gets its server id, the adapter
                                        // is told to redraw it and a socket event is sent; on
                                        // failure the request is put back so the error view and a
                                        // further click return. A click when no retry request is
                                        // stored does nothing.
                                        ApiClient.addMessage(
                                                request = request,
                                                onSuccess = { response ->
                                                    thisMessage.sendingErrorRequestRetry = null
                                                    thisMessage.conversationMessageId = response.conversationMessageId
                                                    holder.adapterRef.get()?.notifyMessageChanged(thisMessage)
                                                    Ws.sendMessage(request.userId, response.timestamp, thisMessage.isNote)
                                                },
                                                onFailure = {
                                                    thisMessage.sendingErrorRequestRetry = request
                                                    holder.adapterRef.get()?.notifyMessageChanged(thisMessage)
                                                },
                                                context = view.context)
                                    }
                                }
                            }
                        }
                    }
    
                    /**
                     * A conversationMessageId of -1 marks a message not yet confirmed by the
                     * server; only such rows are clickable, showing progress while sending and the
                     * error view once a retry request is stored.
                     */
                    private fun refreshSendStatus() {
                        item?.also { thisMessage ->
                            if(thisMessage.conversationMessageId == -1L) {
                                this.itemView.isClickable = true
                                if(thisMessage.sendingErrorRequestRetry == null) {
                                    this.progressView.visibility = View.VISIBLE
                                    this.errorView.visibility = View.GONE
                                } else {
                                    this.progressView.visibility = View.GONE
                                    this.errorView.visibility = View.VISIBLE
                                }
                            } else {
                                this.itemView.isClickable = false
                                this.progressView.visibility = View.GONE
                                this.errorView.visibility = View.GONE
                            }
                        }
                    }
    
                    /**
                     * The note styling is cleared only when the content layout is a
                     * StateNoteLinearLayout; other layouts are left untouched.
                     */
                    override fun resetViews(position: Int, payload: Any) {
                        super.resetViews(position, payload)
                        this.progressView.visibility = View.GONE
                        this.errorView.visibility = View.GONE
                        (this.contentLayout as? StateNoteLinearLayout)?.stateNote = false
                    }
    
                    /**
                     * An item change also refreshes the send status, because a resend changes both
                     * the status and the delivery icon; every other payload falls through to the
                     * base handling.
                     */
                    override fun applyPayload(payload: Any, position: Int) {
                        when(payload) {
                            MessageAdapter.emptyPayloadItemChanged -> {
                                this.refreshSendStatus()
                                this.updateDeliveryIcon()
                            }
                            else -> super.applyPayload(payload, position)
                        }
                    }
    
                    /**
                     * Send status is refreshed after the base bind, which has already set the
                     * delivery icon from the same message.
                     */
                    override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                        super.onBind(item, position, payload)
                        this.refreshSendStatus()
                        (this.contentLayout as? StateNoteLinearLayout)?.stateNote = item.isNote
                    }
                }
    
                /**
                 * User-side message that adds an optional subject line.
                 */
                internal class UserContentMessageHolder(parent: ViewGroup, adapter: MessageAdapter): ContentMessageHolder(parent, adapter, R.layout.li_chat_message_content_user) {
                    private val subjectView: TextView = this.itemView.findViewById(R.id.li_chat__message_subject)
                    override fun resetViews(position: Int, payload: Any) {
                        super.resetViews(position, payload)
                        this.subjectView.visibility = View.GONE
                    }
    
                    override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                        super.onBind(item, position, payload)
                        // A null subject hides the line; an empty one still shows it.
                        item.subject?.also { subject ->
                            this.subjectView.text = subject
                            this.subjectView.visibility = View.VISIBLE
                        } ?: run {
                            this.subjectView.visibility = View.GONE
                        }
                    }
                }
    
                private val contentView: TextView = this.itemView.findViewById(R.id.li_chat__message_content)
                private val attachmentsLayout: LinearLayout = this.itemView.findViewById(R.id.li_chat__message_attachments_layout)
                private val showMoreView: View = this.itemView.findViewById(R.id.li_chat__message_content_showmore)
                private val showLessView: View = this.itemView.findViewById(R.id.li_chat__message_content_showless)
    
                /**
                 * Toggle clicks go through a weak reference to the holder and act on whichever
                 * message it holds at click time.
                 */
                init {
                    val refHolder = this.toWeakReference()
                    this.showMoreView.setOnClickListener {
                        refHolder.get()?.refreshContentTextAndShowMoreLess(expand = true)
                    }
                    this.showLessView.setOnClickListener {
                        refHolder.get()?.refreshContentTextAndShowMoreLess(collapse = true)
                    }
                    // Called for every new holder, but the resources are read only the first time.
                    loadContentLimits(this.itemView.context)
                }
    
                /**
                 * Expand takes priority if both flags are passed; with neither flag, the message's
                 * stored expandedState is kept, so a rebound row keeps the state the user left it
                 * in.
                 */
                protected fun refreshContentTextAndShowMoreLess(expand: Boolean = false, collapse: Boolean = false) {
                    item?.also { thisMessage ->
                        when {
                            expand -> thisMessage.expandedState = true
                            collapse -> thisMessage.expandedState = false
                        }
                        thisMessage.contentAsSpanned(this.contentView).let { content ->
                            if (content.isEmpty()) {
                                this.contentView.visibility = View.GONE
                                this.showMoreView.visibility = View.GONE
                                this.showLessView.visibility = View.GONE
                            } else {
                                this.contentView.text = content
                                this.contentView.visibility = View.VISIBLE
                                when {
                                    // Text within the length limit is always shown in full with no
                                    // toggle; for example with a limit of 300, 250 characters show
                                    // no button while 500 characters collapsed get
                                    // maxCollapsedLines lines and "show more".
                                    content.length <= maxCollapsedLength -> {
                                        this.contentView.maxLines = Int.MAX_VALUE
                                        this.showMoreView.visibility = View.GONE
                                        this.showLessView.visibility = View.GONE
                                    }
                                    thisMessage.expandedState -> {
                                        this.contentView.maxLines = Int.MAX_VALUE
                                        this.showMoreView.visibility = View.GONE
                                        this.showLessView.visibility = View.VISIBLE
                                    }
                                    else -> {
                                        this.contentView.maxLines = maxCollapsedLines
                                        this.showMoreView.visibility = View.VISIBLE
                                        this.showLessView.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                }
    
                /**
                 * Every optional view starts hidden, so a recycled row never keeps the text or
                 * attachments of a message it showed earlier.
                 */
                override fun resetViews(position: Int, payload: Any) {
                    super.resetViews(position, payload)
                    this.contentView.visibility = View.GONE
                    this.showMoreView.visibility = View.GONE
                    this.showLessView.visibility = View.GONE
                    this.attachmentsLayout.visibility = View.GONE
                }
    
                override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                    super.onBind(item, position, payload)
                    this.refreshContentTextAndShowMoreLess()
                    // A null or empty attachment list both hide the attachments layout.
                    item.attachments?.takeIf { attachmentList -> attachmentList.isNotEmpty() }?.also { notEmptyAttachments ->
                        this.attachmentsLayout.visibility = View.VISIBLE
                        ChatAttachmentViewUtils.showAttachments(
                                this.attachmentsLayout,
                                notEmptyAttachments,
                                R.layout.li_chat_messageitem_attachment)
                    } ?: run {
                        this.attachmentsLayout.visibility = View.GONE
                    }
                }
    
                /**
                 * The limits are shared by every content holder.
                 */
                companion object {
                    /**
                     * 0 means not loaded yet.
                     */
                    private var maxCollapsedLines: Int = 0
                    private var maxCollapsedLength: Int = 0

                    // The limits are read from resources only once
                    private fun loadContentLimits(context: Context) {
                        // A zero length is used as the not-loaded marker, so the line count is
                        // read together with it.
                        if (maxCollapsedLength == 0) {
                            maxCollapsedLength = context.resources.getInteger(R.integer.li_chat_not_expanded_max_length)
                            maxCollapsedLines = context.resources.getInteger(R.integer.li_chat_not_expanded_max_lines)
                        }
                    }
                }
            }

            /**
             * Rich messages reuse the date, avatar and delivery handling and add a click that
             * opens the full mail.
             */
            internal sealed class RichMessageHolder(messagesRecyclerView: ViewGroup, adapter: MessageAdapter, @LayoutRes holderLayout: Int) : BaseMessageHolder(messagesRecyclerView, adapter, holderLayout) {
                internal class RichAccountMessageHolder(parent: ViewGroup, adapter: MessageAdapter) : RichMessageHolder(parent, adapter, R.layout.li_chat_message_rich_account)

                override fun onBind(item: ChatMessage, position: Int, payload: Any) {
                    super.onBind(item, position, payload)
                    /**
                     * The listener is replaced on every bind, so it always opens the message now
                     * bound rather than an earlier one.
                     */
                    this.itemView.setOnClickListener { view -> item.openRichMail(view.context) }
                }
            }
        }
    }

    /**
     * Typing indicator rows are built from the typist given at construction rather than from a
     * bound ChatMessage, so one holder always shows the same typist.
     */
    internal sealed class TypingMessageHolder<T : Participants.Typist>(
        messagesRecyclerView: ViewGroup, @LayoutRes holderLayout: Int, val typingInfo: T)
        : ChatMessageHolder(messagesRecyclerView, holderLayout) {

        private val rootView: View = this.itemView.findViewById(R.id.li_chat_message_typing__root)
        private val previewTitleView: View = this.itemView.findViewById(R.id.li_chat_message_typing__preview_title)
        private val previewContentView: TextView = this.itemView.findViewById(R.id.li_chat_message_typing__preview_content)
        private val previewAnimationView: View = this.itemView.findViewById(R.id.li_chat_message_typing__preview_animation)
        val typingIconView: ImageView = this.itemView.findViewById(R.id.li_chat_message_typing__icon)

        /**
         * Read through on every access, so it reflects the typist object's current id.
         */
        val typistId: Long get() = this.typingInfo.id

        private val typingText: String? get() = this.typingInfo.typingText

        /**
         * All drawing happens here from typingInfo. The row and the animation both depend on
         * whether typistId is 0, and the animation is hidden when it is; the preview title and
         * content depend on whether the typing text is null or empty.
         */
        override fun resetViews(position: Int, payload: Any) {
            this.rootView.visibility = (this.typistId == 0L).select(View.GONE, View.VISIBLE)
            this.previewTitleView.visibility = this.typingText.isNullOrEmpty().select(View.GONE, View.VISIBLE)
            this.previewContentView.visibility = this.typingText.isNullOrEmpty().select(View.GONE, View.VISIBLE)
            this.previewContentView.text = this.typingText
            this.previewAnimationView.visibility = if(this.typistId == 0L) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        /**
         * Final and empty so no subclass can draw the indicator from a ChatMessage.
         */
        final override fun onBind(item: ChatMessage, position: Int, payload: Any) {}


        /**
         * Shows a typing user, loading the avatar from the user's id and name.
         */
        class UserTypingHolder(parent: ViewGroup, typingUser: Participants) : TypingMessageHolder<Participants.Typist.UserTypist>(parent, R.layout.li_chat_message_typing_user, typingUser.user) {
            override fun resetViews(position: Int, payload: Any) {
                super.resetViews(position, payload)
                ChatAttachmentViewUtils.loadUserAvatar(this.typingIconView, userID = typistId,
                      userName = this.typingInfo.userName)
            }
        }

        /**
         * Shows a typing account with its avatar and styles the preview as a note when the account
         * is writing one.
         */
        class AccountTypingHolder(parent: ViewGroup, typingAccount: Participants) : TypingMessageHolder<Participants.Typist.AccountTypist>(parent, R.layout.li_chat_message_typing_account, typingAccount.account) {

            private val previewLayout: StateNoteLinearLayout = this.itemView.findViewById(R.id.li_chat_message_typing_account__preview_layout)
            /**
             * Read on every reset, so the note styling follows the typist's current state.
             */
            private val isTypingStateNote: Boolean get() = this.typingInfo.isNote

            override fun resetViews(position: Int, payload: Any) {
                super.resetViews(position, payload)
                ChatAttachmentViewUtils.setAccountAvatar(this.typingIconView, this.typistId)
                this.previewLayout.stateNote = this.isTypingStateNote
            }
        }
    }
}
