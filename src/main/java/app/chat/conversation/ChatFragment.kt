package app.chat.conversation

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.MessageBatch
import app.canned.adapter.CannedListDialog
import app.resources2.ViewIds
import com.google.android.material.snackbar.Snackbar
import io.norveno.app.R
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.http.MessagesService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.MyAccount
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.Ws
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.StateNoteLinearLayout
import java.lang.ref.WeakReference

/**
 * A [StateRxFragment] containing the chat with an assigned user.
 * In case of [conversation] != null, the fragment shows the corresponding conversation, otherwise it creates a new one
 *
 * All params can be passed through the arguments Bundle.
 *
 * @see [ArgPath] for the list of the arguments
 */
internal class ChatFragment : StateRxFragment() {

    internal companion object {
        private const val LOAD_MESSAGES_AMOUNT = 15

    }

/*
                    VARIABLES
    ############################################################# */

    private val adapter: app.chat.viewholder.MessageAdapter                     by lazy { MyApplication.getMessageAdapter(requireContext()) }
    private lateinit var scrollListener : app.chat.conversation.ChatFragment.OnScrollListener

    /**
     * An account passed in the arguments takes precedence over the conversation's assigner.
     */
    private val user                : UserAccountAssigner?            get() = this.account ?: this.conversation?.assigner
    /**
     * 0 means no conversation yet, and callers check for it before sending typing events.
     */
    private val conversationId      : Long                                      get() = this.conversation?.id ?: 0L
    private val userId              : Long                                      get() = this.conversation?.userId ?: 0L
    private val account             : MyAccount?                                get() = arguments?.getParcelable(ArgPath.MY_ACCOUNT_ARG_KEY)
    private val conversation        : Conversation?                             get() = arguments?.getParcelable(ArgPath.CONVERSATION_ARG_KEY)

/*
                REGION    PRIVATE
    ############################################################# */

    /**
     * Shows or hides the online status indicator of the user in the conversation toolbar.
     *
     * It uses the ChatFragment as WeakReference to properly use the Fragment's view tree
     *
     * @see ChatFragment
     */
    internal class OnlineStatusUpdater(val fragment: WeakReference<app.chat.conversation.ChatFragment>) : Function0<Unit> {

        override fun invoke() {
            val fragment = fragment.get() ?: return
            val toolbarUserPhoto: TextView? = fragment.view?.findViewById(ViewIds.toolbar_user_onlinestatus)
            toolbarUserPhoto?.run {
                this.post (
                    ChatFragment.OnlineStatusUpdater.OnlineStatusVisibilityRunnable(this, fragment.userId != 0L && Session.getCurrent()?.isUserOnline(fragment.userId) ?: false)
                )
            }
        }

        private class OnlineStatusVisibilityRunnable(val toolbarUserPhoto: TextView, val show : Boolean) : Runnable {
            override fun run() {
                toolbarUserPhoto.visibility = ActivityUtils.visibilityOf(this.show, View.VISIBLE, View.GONE)
            }
        }

    }

    /**
     * Sorts by ascending sentDate. Elements are cast to ChatMessage, so it only works with
     * ChatMessage items.
     */
    private class MessageDateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o1 as ChatMessage).sentDate.compareTo((o2 as ChatMessage).sentDate)
    }

    private class ConversationMessageFilter (val conversation : Conversation) : (CpConversationMessage) -> Boolean {
        override fun invoke(it : CpConversationMessage) : Boolean = it.conversation?.id == conversation.id
    }

    private class MessageExtractor : (CpConversationMessage) -> ChatMessage? {
        override fun invoke(it : CpConversationMessage) : ChatMessage? = it.message

        companion object {
            /**
             * A single shared instance is enough, since the mapper holds no state.
             */
            val MESSAGE_MAPPER = ChatFragment.MessageExtractor()
        }
    }

    private class ConversationMessageMatcher (val conversation : Conversation) : (CpConversationMessage) -> Boolean {
        override fun invoke(it : CpConversationMessage) : Boolean = it.conversation?.id == conversation.id
    }

    private class NewMessagesHandler(val reference  : WeakReference<app.chat.conversation.ChatFragment>) : (Array<CpConversationMessage>) -> MessageBatch {
        override fun invoke(newMessages:Array<CpConversationMessage>) : MessageBatch {
            // Without a live fragment or a conversation, the whole batch is returned untouched for
            // the caller to handle.
            val fragment = reference.get() ?: return MessageBatch(newMessages)
            val thisConversation : Conversation = fragment.conversation ?: return MessageBatch(newMessages)

            // Messages of this conversation reach the adapter sorted oldest first by sentDate.
            fragment.adapter.updateMessages(
                    newMessages.asSequence()
                            .filter(ConversationMessageFilter(thisConversation))
                            .map(MessageExtractor.MESSAGE_MAPPER)
                            .sortedWith(app.chat.conversation.ChatFragment.MessageDateComparator())
                            .toList())

            // The most recent new message of this conversation carries its updated state
            newMessages.asSequence()
                    .filter(ConversationMessageMatcher(thisConversation))
                    .maxByOrNull { it.message?.sentDate ?: Long.MIN_VALUE }
                    ?.conversation
                    ?.let { newConversation ->
                        thisConversation.lastDate = newConversation.lastDate
                        // lastDate is always copied, while the assigner fields and inbox flag are
                        // overwritten only when one of them differs. A message with no sentDate
                        // ranks as Long.MIN_VALUE, so it is picked only if no message has a date.
                        if (thisConversation.assignerType != newConversation.assignerType
                                || thisConversation.assignerId != newConversation.assignerId
                                || thisConversation.isInInbox != newConversation.isInInbox) {
                            thisConversation.assignerType = newConversation.assignerType
                            thisConversation.assignerId = newConversation.assignerId
                            thisConversation.isInInbox = newConversation.isInInbox
                        }
                    }

            // The toolbar refreshes on every batch, even when no message matched this
            // conversation.
            fragment.onRefreshToolbar()
            if (fragment.i0()) {
                // hasOtherMessages is true only for a message in this conversation written by an
                // account other than the current one. Messages of this conversation are removed
                // from the remaining list.
                return MessageBatch(
                        hasOtherMessages = newMessages.any {  it: CpConversationMessage -> it.conversation?.id == thisConversation.id && it.message?.accountId != Session.getCurrentAccountId() },
                        remainingMessages = newMessages.filter { it: CpConversationMessage -> it.conversation?.id != thisConversation.id })
            }
            // Every message stays in the batch for the caller.
            return MessageBatch(newMessages)
        }

    }

    private class AssignerClickHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v:View) {
            val fragment = reference.get() ?: return
            val user     = fragment.user ?: return
            UserInfosActivity.start(fragment, user)
        }
    }

    private class MessageSendSuccessHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>, val message: ChatMessage, val request: MessagesService.MessagesAddRequest, val isNote : Boolean) : (MessagesService.MessagesAddResponse) -> Unit {
        override fun invoke(it:MessagesService.MessagesAddResponse) {
            val fragment = reference.get() ?: return
            fragment.adapter.onMessageSent(message, it.conversationMessageId)
            // A new chat adopts the conversation from the response. A fragment that already has
            // one keeps it.
            it.conversation?.let { _conversation ->
                if (fragment.conversation == null) {
                    fragment.onSetConversation(_conversation)
                }
            }
            // The websocket is told with the server timestamp, not a local one.
            Ws.sendMessage(request.userId, it.timestamp, isNote)
        }
    }

    private class TypingWatcher(val reference : WeakReference<app.chat.conversation.ChatFragment>) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val fragment = reference.get() ?: return
            val myAccount = Session.getCurrentAccount()
            val conversationId = fragment.conversationId
            val userId = fragment.userId
            val layout : StateNoteLinearLayout? = fragment.view?.findViewById(ViewIds.input_area)
            if (conversationId != 0L && myAccount != null && userId != 0L && layout != null) {
                // Only spaces are trimmed, not tabs or newlines. Typing is sent only when
                // conversation, account, user and input area are all present, while the send
                // button updates regardless.
                Ws.sendTyping(myAccount, conversationId, userId, layout.getStateNote(), s.toString().trim { it == ' ' })
            }
            fragment.onUpdateSendButton()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
    }

    private class MessageSendErrorHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>, val message: ChatMessage, val request: MessagesService.MessagesAddRequest) : (ErrorRx.Error) -> Unit {
        override fun invoke(_ignore:ErrorRx.Error) {
            val fragment = reference.get() ?: return
            // The failed message keeps its request so the adapter can retry it.
            fragment.adapter.setRetryRequest(message, request)
        }
    }

    private class TabSelectionHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v: View) {
            val fragment = reference.get() ?: return

            val selection : Boolean = v == fragment.requireView().findViewById<TextView>(ViewIds.input_tab_message)
            fragment.requireView().findViewById<TextView>(ViewIds.input_tab_message)!!.isSelected = selection
            fragment.requireView().findViewById<TextView>(ViewIds.input_tab_note)!!.isSelected = !selection
            fragment.requireView().findViewById<StateNoteLinearLayout>(ViewIds.input_area)!!.setStateNote(!selection)
            fragment.requireView().findViewById<StateNoteLinearLayout>(ViewIds.input_area)!!.refreshDrawableState()

            val conversationId = fragment.conversationId
            val userId         = fragment.userId
            val text           = fragment.getMessageText()
            // When switching tabs with a draft, typing is cleared (null text) in the previous mode
            // and re-sent in the new mode. Selecting the message tab clears the note typing, then
            // sends the text as message typing.
            if (conversationId != 0L && text.isNotEmpty()) {
                Session.getCurrentAccount()?.let { myAccount : MyAccount ->
                    Ws.sendTyping(myAccount, conversationId, userId, selection, null)
                    Ws.sendTyping(myAccount, conversationId, userId, !selection, text)
                }
            }
        }
    }

    private class MessagesLoadedHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>, val conversation : Conversation, val requestId : Long) : (Array<ChatMessage>) -> Unit {
        override fun invoke(messagesArray:Array<ChatMessage>) {
            val fragment = reference.get() ?: return
            (fragment.view?.findViewById<RecyclerView?>(ViewIds.recyclerview))?.let { recyclerView : RecyclerView ->
                if (recyclerView.getTag(R.id.request_marker) as? Long == this.requestId) {
                    // Reached only while the recycler's request marker still equals this
                    // requestId, so a response to an older load is dropped and cannot overwrite
                    // messages from a newer request.
                    fragment.adapter.setLoading(false)
                    fragment.adapter.setMessages(messagesArray.asList())
                    // A full page means older messages may remain: 15 received keeps paging on,
                    // while 9 received means the start of the conversation was reached.
                    fragment.scrollListener.setHasMoreMessages(messagesArray.size == LOAD_MESSAGES_AMOUNT)
                }
            }
        }
    }

    private class AttachmentClickHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v:View) {
            val fragment = reference.get() ?: return
            // At 10 or more attachments a snackbar is shown instead of opening the picker.
            if (fragment.getAttachments().size >= 10) {
                Snackbar.make(v, R.string.attachments_max_count_error, Snackbar.LENGTH_INDEFINITE).run {
                    // The indefinite snackbar stays until the user taps OK, whose listener does
                    // nothing.
                    this.setAction(android.R.string.ok, ChatFragment.EmptyClickListener.EMPTY_CLICK_LISTENER)
                    this.b0(ContextCompat.getColor(v.context, R.color.malibu))
                    this.N()
                }
            } else {
                MediaLoaderUtils.openFilePicker(fragment, 1000)
            }
        }
    }

    private class EmptyClickListener : View.OnClickListener {
        override fun onClick(v : View) { }

        companion object {
            val EMPTY_CLICK_LISTENER  = ChatFragment.EmptyClickListener()
        }

    }

    private class LoadErrorHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (ErrorRx.Error) -> Unit {
        override fun invoke(e: ErrorRx.Error) {
            val fragment = this.reference.get() ?: return
            // Loading is cleared first so the indicator does not stay over the error.
            fragment.adapter.setLoading(false)
            fragment.view?.findViewById<RecyclerView?>(ViewIds.recyclerview)?.let { recycler ->
                ErrorRx.Error.showError(recycler.context, recycler, e, RetryClickListener(this.reference, e))
            }
        }

        class RetryClickListener(val reference: WeakReference<app.chat.conversation.ChatFragment>, val e : ErrorRx.Error) : (View) -> Unit {
            override fun invoke(it: View) {
                // Retry reloads both header and messages.
                reference.get()?.onLoadHeaderAndMessages()
            }
        }
    }

    private class SendButtonClickHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v:View) {
            val fragment = reference.get() ?: return
            val isNote = fragment.view?.findViewById<StateNoteLinearLayout?>(ViewIds.input_area)?.getStateNote() ?: false
            // A selected send button sends the draft; otherwise it opens the canned responses
            // list.
            if (v.isSelected) {
                val text = fragment.getMessageText()
                // The attachments are copied to an array before the list is cleared, so clearing
                // does not empty what is sent. An empty list sends null instead of an empty array.
                val attachments = fragment.getAttachments().takeIf { it.isNotEmpty() }?.toTypedArray()
                attachments?.forEach { it.loadBase64(v.context) }
                // Input and attachments are reset and the button state refreshed before sending,
                // so the same content cannot be sent twice.
                fragment.view?.findViewById<EditText?>(ViewIds.input_et)?.setText(null)
                fragment.getAttachments().clear()
                fragment.view?.findViewById<LinearLayout?>(ViewIds.input_attachments)?.removeAllViews()
                fragment.onUpdateSendButton()
                fragment.onSendMessage(text, isNote, attachments)
            } else {
                val fragmentManager = fragment.D()
                val userId = fragment.userId
                // The canned list needs a known user, so it is not offered before a conversation
                // exists.
                if (fragmentManager != null && userId != 0L) {
                    CannedListDialog.show(fragmentManager, userId, ChatFragment.CannedResponseHandler(fragment, isNote))
                }
            }
        }
    }

    private class CannedResponseHandler(val fragment : ChatFragment, val isNote: Boolean) : (String) -> Unit {
        override fun invoke(cannedContent: String) {
            // The canned content is sent in the note mode captured when the dialog was opened.
            this.fragment.onSendMessage(cannedContent, isNote)
        }
    }

}
