/*
 * Runs a chat screen for a single user, either continuing an existing conversation or starting a
 * new one with the first message sent. onCreateView inflates the layout, wires the input widgets
 * and registers the event callbacks that onDestroyView removes again; onViewCreated then calls
 * setConversationAndUser. That call sets conversation, ticketId and userId and starts
 * loadHeaderAndMessages. Most callbacks reach the fragment only through a WeakReference and drop
 * events whose user id or conversation id differs from userId or ticketId. Sending adds a
 * temporary message to the adapter, which the server response later marks as sent or as retryable,
 * and refreshOptionsMenu rebuilds the toolbar menu from the conversation's inbox and assigner
 * state.
 */
package app.chat.conversation

import android.animation.Animator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import io.norveno.app.R.id as ViewIds
import app.chat.LongListeners
import app.chat.MessageBatch
import app.chat.MessageListeners
import app.chat.SeenListeners
import app.chat.TypingCallbacks
import app.chat.TypingRegistry
import app.chat.UserAttributeListeners
import app.notifications.MessageNotifier
import app.chat.viewholder.MessageAdapter
import app.navigation.ConversationNavigator
import app.canned.adapter.CannedListDialog

import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.MessagesService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.Inbox
import io.norveno.app.models.MyAccount
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.models.Ws
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.AnalyticsTracker
import io.norveno.app.utils.EndlessScrollListener
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.StateNoteLinearLayout
import io.norveno.app.utils.Toolbar_NoTitle
import io.norveno.app.utils.ViewUtils
import io.norveno.app.utils.choose
import io.norveno.app.utils.weakReference

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * A [Fragment] containing the chat with an assigned user.
 * In case of [conversation] != null, the fragment shows the corresponding conversation, otherwise it creates a new one
 *
 * All params can be passed through the arguments Bundle.
 *
 * @see [newInstance] for the arguments
 */
internal class ChatFragment : Fragment(){

	/**
	 * Argument keys and the page size for message loading. A page that comes back with exactly
	 * LOAD_MESSAGES_AMOUNT messages is the only signal that older messages may still exist.
	 */
	companion object {
		const val EXTRA_CONVERSATION = "EXTRA_CONVERSATION"
		const val EXTRA_USER = "EXTRA_USER"
        private const val LOAD_MESSAGES_AMOUNT = 15

		/**
		 * Both values are optional and are put into the Bundle even when null. onViewCreated reads
		 * them back; with neither given, userId and ticketId stay 0.
		 */
		fun newInstance(conversation : Conversation? = null, user: UserAccountAssigner? = null): ChatFragment = ChatFragment().apply {
			arguments = Bundle().apply {
				putParcelable(EXTRA_CONVERSATION, conversation)
				putParcelable(EXTRA_USER, user)
			}
		}
	}

	//region Listeners

	private val onlineStatusCallback : () -> Unit = object : () -> Unit {
		// Reaches the fragment through a weak reference, so the callback does nothing once the
		// fragment has been collected. It is called directly by loadHeaderAndMessages and is also
		// handed to subscribeOnlineStatus, which is why the same instance must be passed to
		// unsubscribeOnlineStatus in onDestroyView.
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke() {
			fragmentRef.get()?.let { fragment ->
				val isOnline = Session.current?.isUserOnline(fragment.userId) == true
				// The status text and its colour both follow isOnline. The separate indicator view
				// is then updated by OnlineStatusUpdater.
				fragment.view?.findViewById<TextView>(ViewIds.toolbar_user_status)?.also {
					it.text = fragment.getString(isOnline.choose(R.string.activity_chat__toolbar_subtitle_online, R.string.activity_chat__toolbar_subtitle_offline))
					it.setTextColor(ContextCompat.getColor(it.context, isOnline.choose(R.color.graple, R.color.silver2)))
				}
				OnlineStatusUpdater(fragmentRef).invoke()
			}
		}
	}

	/**
	 * On layouts whose activity contains drawer_layout, a click opens the end drawer. When
	 * findViewById returns null, the elvis operator falls through to AssignerClickHandler, which
	 * opens the user info screen.
	 */
	private val onUserContainerClick : (View) -> Unit = object : (View) -> Unit {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)
		override fun invoke(view: View) {
			fragmentRef.get()?.let {
				it.activity?.findViewById<DrawerLayout>(ViewIds.drawer_layout)?.openDrawer(GravityCompat.END)
						?: AssignerClickHandler(fragmentRef).invoke(view)
			}
		}
	}

	/**
	 * Handle returned by TypingRegistry.register. It is passed back on the next register call and
	 * to unregister in onDestroyView.
	 */
	private var subscription: TypingCallbacks? = null

	/**
	 * Refreshes the send button on every edit. TypingWatcher, attached to the same EditText, calls
	 * updateSendButton as well, so each edit runs it twice; this is harmless because
	 * updateSendButton returns early when the mode is already right.
	 */
	private val textWatcher = object : TextWatcher {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
			fragmentRef.get()?.updateSendButton()
		}

		override fun afterTextChanged(editable: Editable) {}
	}

	/**
	 * Shared by both tabs. TabSelectionHandler decides which tab was hit by comparing the clicked
	 * view with input_tab_message.
	 */
	private val onTabClick : (View) -> Unit = TabSelectionHandler(weakReference(this@ChatFragment))

	private val onAttachClick : (View) -> Unit = object : (View) -> Unit {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(view: View) {
			fragmentRef.get()?.let {
            // The picker is not opened when 10 or more attachments are pending. The indefinite
            // Snackbar stays until its OK action, which does nothing itself, is tapped, because a
            // Snackbar action click dismisses it.
            if (it.attachments.size >= 10) {
                Snackbar.make(view, R.string.attachments_max_count_error, Snackbar.LENGTH_INDEFINITE).run {
                    this.setAction(android.R.string.ok, ChatFragment.EmptyClickListener.EMPTY_CLICK_LISTENER)
                    this.setActionTextColor(ContextCompat.getColor(view.context, R.color.malibu))
                    this.show()
                }
            } else
				try {
					it.startActivityForResult(
							Intent(Intent.ACTION_GET_CONTENT)
									.setType("*/*")
					, 1000)
				} catch (activityNotFoundException: ActivityNotFoundException) {
					// Thrown when no installed app handles ACTION_GET_CONTENT.
					AlertDialog.Builder(view.context).setMessage(R.string.attachments__enable_attach_choser).setPositiveButton(android.R.string.ok, null).show()
				}
			}
		}
	}

	/**
	 * The button's selected state is its mode: selected means send, unselected means open canned
	 * responses. updateSendButton keeps that state in line with the text and the attachments.
	 */
	private val onCannedSendClick : (View) -> Unit = object : (View) -> Unit {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(view: View) {
			fragmentRef.get()?.let {
				val text = it.getMessageTextValue()
				val isNote = it.view?.findViewById<TextView>(ViewIds.input_tab_note)?.isSelected == true
				// In the canned state a click opens the canned responses list, and a send-state
				// click with no text and no attachments sends nothing.
				if (view.isSelected && (text.isNotEmpty() || it.attachments.isNotEmpty())) {
					// toTypedArray copies the list, so the clear() below does not empty the array
					// already handed to sendMessage. Each attachment's loadBase64 runs before the
					// request is built.
					val attachments = if(it.attachments.isEmpty()) null else it.attachments.toTypedArray()
                attachments?.forEach { attachment -> attachment.loadBase64(view.context) }

					it.sendMessage(
							text = text,
							isNote = isNote,
							attachments = attachments)

					// The input, the pending list and the attachment chips are cleared right after
					// dispatch rather than on server success. A failed send is then retried
					// through the adapter, not re-entered by the user.
					it.view?.findViewById<EditText>(ViewIds.input_et)?.setText("")
					it.attachments.clear()
					it.view?.findViewById<LinearLayout>(ViewIds.input_attachments)?.removeAllViews()
					it.updateSendButton()
				} else if (!view.isSelected) {
                val fragmentManager = it.fragmentManager
                val userId = it.userId
                // The canned list needs a fragment manager and a known user; with userId 0 the
                // click does nothing. The note/message choice is fixed at click time and travels
                // with the handler.
                if (fragmentManager != null && userId != 0L) {
                    CannedListDialog.show(fragmentManager, userId, ChatFragment.CannedResponseHandler(it, isNote))
                }
				}
			}
		}
	}

	/**
	 * Pages backwards from the adapter's oldest message and appends each result. finishLoading
	 * runs on both success and failure so that later scrolls can trigger a new load. The listener
	 * stays disabled until the first page arrives in loadHeaderAndMessages.
	 */
	private val scrollListener: EndlessScrollListener = EndlessScrollListener(object : EndlessScrollListener.Action {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun loadMore() {
			fragmentRef.get()?.let { fragment ->
				val appId = Session.currentApp?.appId ?: return
				val conversation = fragment.conversation ?: return
				ApiClient.getMessages(
						request = MessagesService.MessagesFilterRequest(appId, conversation)
								.perPage(LOAD_MESSAGES_AMOUNT)
								.messagesFromId(fragment.adapter.getOldestMessageId()),
						onSuccess = { messages ->
							fragmentRef.get()?.let { fragment ->
								fragment.adapter.setMessages(messages.asList(), append = true)
                    // For example, 15 returned messages keep paging on, while 9 mark the start of
                    // the conversation and stop further loads.
                    fragment.scrollListener.setHasMoreMessages(messages.size == LOAD_MESSAGES_AMOUNT)
								fragment.scrollListener.finishLoading()
							}
						},
						onFailure = { fragmentRef.get()?.scrollListener?.finishLoading() }
				)
			}
		}
	})

	/**
	 * 0 means no user is known. It gates the canned dialog, typing events and the online status
	 * subscription.
	 */
	private var userId = 0L
	/**
	 * Mirrors conversation?.id and stays 0 for a conversation that does not exist yet. Requests
	 * and typing filters use it as the conversation id.
	 */
	private var ticketId = 0L
	internal var conversation : Conversation? = null
	private var user : UserAccountAssigner? = null
	/**
	 * Attachments picked but not yet sent. onActivityResult adds to it, each chip's click removes
	 * from it, and a send clears it.
	 */
	internal val attachments : ArrayList<ChatMessage.Attachment> by lazy { ArrayList<ChatMessage.Attachment>() }
	internal val adapter = MessageAdapter()

	/**
	 * The four fields below hold the callbacks registered last. The registries' replace and
	 * unregister calls take them, so the same instance that was added is the one removed.
	 */
	private var messagesListener : ((Array<CpConversationMessage>) -> MessageBatch)? = null

	private var onConversationUpdate : ((Long) -> Unit)? = null

	private var messageListener : ((Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit)? = null

	private var conversationListener : ((Long, Long, Long) -> Unit)? = null

	//endregion

    private val reference: WeakReference<ChatFragment> = WeakReference(this)

    /**
     * Handles user attribute events. Events are applied only for this chat's user while the
     * fragment is added: the toolbar name is refreshed when updateNameFromUserData returns
     * non-null, and a toast reports a successful non-null value.
     */
    private class UserDataCallback(reference: WeakReference<ChatFragment>): Function6<Long, Boolean, String, Any?, UserInfos.Cast, JSONObject, Unit> {
        private val reference: WeakReference<ChatFragment> = UserDataCallback@reference
        override fun invoke(userId: Long, success: Boolean, attributeName: String, fieldValue: Any?, attributeCast: UserInfos.Cast, userData: JSONObject) {
            // Events for another user are dropped, as are all events while the fragment is not added.
            val chatFragment = reference.get() ?: return
            if (chatFragment.userId != userId) return
            if(chatFragment.isAdded.not()) return

            chatFragment.user?.takeIf { it.updateNameFromUserData(userData) != null }?.let { user ->
                chatFragment.view?.findViewById<TextView?>(ViewIds.toolbar_user_name)?.text = user.name
            }

            // The application context is used for the toast so that it does not depend on the
            // fragment's own context.
            val appContext = chatFragment.context?.applicationContext
            if (success && fieldValue != null && appContext != null) {
                Toast.makeText(appContext, appContext.getString(R.string.user_just_set_x_y, attributeName, attributeCast.toStringCasted(fieldValue)), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Created once per fragment, so repeated setupListeners calls replace the callback with the
     * same instance.
     */
    private val userDataCallback =  UserDataCallback(this.reference)

    /**
     * Forwards a seen date to the adapter, but only when the seeing user is this chat's user.
     */
    private class SeenUpdateCallback(reference: WeakReference<ChatFragment>): Function3<Long, Long, Long, Unit> {
        private val reference: WeakReference<ChatFragment> = SeenUpdateCallback@reference
        override fun invoke(conversationMessageId: Long, userId: Long, seenDate: Long) {
            val chatFragment = reference.get() ?: return
            if (chatFragment.userId != userId) return
            chatFragment.adapter.updateSeenDate(conversationMessageId, seenDate)
        }
    }

    private val seenUpdateCallback = SeenUpdateCallback(this.reference)

    /**
     * Forwards another account's typing state to the adapter. The filter compares against
     * ticketId, so while ticketId is 0 only events with conversation id 0 get through.
     */
    private class AccountTypingCallback(reference: WeakReference<ChatFragment>): Function6<Long, Long, String?, Boolean, String?, Boolean, Unit> {
        private val reference: WeakReference<ChatFragment> = AccountTypingCallback@reference
        override fun invoke(conversationId: Long, accountId: Long, accountName: String?, isTyping: Boolean, typingText: String?, isNote: Boolean) {
            val chatFragment = reference.get() ?: return
            // Typing in other conversations is ignored.
            if (chatFragment.ticketId != conversationId) return
            chatFragment.adapter.updateAccountTyping(accountId = accountId, isTyping = isTyping, typingText = typingText, isNote = isNote)
        }
    }

    private val accountTypingCallback = AccountTypingCallback(this.reference)

    /**
     * Applies typing events from this chat's user in this conversation, passing the user's name so
     * the adapter can label the typing row.
     */
    private class UserTypingCallback(reference: WeakReference<ChatFragment>): Function4<Long, Long, Boolean, String?, Unit> {
        private val reference: WeakReference<ChatFragment> = UserTypingCallback@reference
        override fun invoke(conversationId: Long, userId: Long, isTyping: Boolean, typingText: String?) {
            val chatFragment = reference.get() ?: return
            if (chatFragment.ticketId != conversationId) return

            // The user row changes only when the typing user is this chat's user.
            chatFragment.user?.let { user ->
                if(user.id == userId) {
                    chatFragment.adapter.updateUserTyping(userId = userId, isTyping = isTyping, typingText = typingText, userName = user.name)
                }
            }
        }
    }

    private val userTypingCallback = UserTypingCallback(this.reference)

    /**
     * When an event carries this chat's user id, the chat is closed through
     * finishActivityIfNeeded.
     */
    private class ConversationCloseCallback(reference: WeakReference<ChatFragment>): Function1<Long, Unit> {
        private val reference: WeakReference<ChatFragment> = ConversationCloseCallback@reference
        override fun invoke(userId: Long) {
            val chatFragment = reference.get() ?: return
            if (chatFragment.userId == userId) {
                chatFragment.finishActivityIfNeeded()
            }
        }
    }

    private val conversationCloseCallback = ConversationCloseCallback(this.reference)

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

        // The indicator is shown only when userId is non-zero and the session reports the user
        // online; the elvis operator binds before &&, so a missing session counts as offline. The
        // change is posted to the view and applied on a later pass of its message queue, not
        // inline.
        override fun invoke() {
            val fragment = fragment.get() ?: return
            val onlineStatusView: TextView? = fragment.view?.findViewById(ViewIds.toolbar_user_onlinestatus)
            onlineStatusView?.run {
                this.post (
                    ChatFragment.OnlineStatusUpdater.OnlineStatusVisibilityRunnable(this, fragment.userId != 0L && Session.current?.isUserOnline(fragment.userId) ?: false)
                )
            }
        }

        // Holds the view and the computed flag so the posted work needs no access to the fragment.
        private class OnlineStatusVisibilityRunnable(val onlineStatusView: TextView, val show : Boolean) : Runnable {
            override fun run() {
                onlineStatusView.visibility = ActivityUtils.visibilityOf(this.show, View.VISIBLE, View.GONE)
            }
        }

    }

    /**
     * Sorts by ascending sentDate.
     */
    private class MessageDateComparator : Comparator<ChatMessage> {
        /**
         * Oldest first; equal sentDate values compare as 0 and keep their relative order under
         * Kotlin's stable sort.
         */
        override fun compare(o1: ChatMessage, o2: ChatMessage): Int = o1.sentDate.compareTo(o2.sentDate)
    }

    /**
     * Keeps only events whose conversation id equals the one this fragment shows.
     */
    private class ConversationMessageFilter (val conversation : Conversation) : (CpConversationMessage) -> Boolean {
        override fun invoke(it : CpConversationMessage) : Boolean = it.conversation?.id == conversation.id
    }

    /**
     * Events without a message yield null, and mapNotNull drops them. A single shared instance is
     * used as the mapper.
     */
    private class MessageExtractor : (CpConversationMessage) -> ChatMessage? {
        override fun invoke(it : CpConversationMessage) : ChatMessage? = it.message

        companion object {
            val MESSAGE_MAPPER = ChatFragment.MessageExtractor()
        }
    }

    /**
     * The same id test, used to pick the event whose conversation state is copied.
     */
    private class ConversationMessageMatcher (val conversation : Conversation) : (CpConversationMessage) -> Boolean {
        override fun invoke(it : CpConversationMessage) : Boolean = it.conversation?.id == conversation.id
    }

    /**
     * Receives each batch of incoming messages and returns the part that other consumers still
     * need. When the fragment or its conversation is gone, the whole batch is returned untouched.
     */
    private class NewMessagesHandler(val reference  : WeakReference<app.chat.conversation.ChatFragment>) : (Array<CpConversationMessage>) -> MessageBatch {
        override fun invoke(newMessages:Array<CpConversationMessage>) : MessageBatch {
            val fragment = reference.get() ?: return MessageBatch(newMessages)
            val thisConversation : Conversation = fragment.conversation ?: return MessageBatch(newMessages)

            // For example, a batch of three with two messages for this conversation and one for
            // another conversation sends only the two matching ones to the adapter, sorted oldest
            // first.
            fragment.adapter.updateMessages(
                    newMessages.asSequence()
                            .filter(ConversationMessageFilter(thisConversation))
                            .mapNotNull(MessageExtractor.MESSAGE_MAPPER)
                            .sortedWith(app.chat.conversation.ChatFragment.MessageDateComparator())
                            .toList())

            // The most recent new message of this conversation carries its updated state
            newMessages.asSequence()
                    .filter(ConversationMessageMatcher(thisConversation))
                    .maxByOrNull { it.message?.sentDate ?: Long.MIN_VALUE }
                    ?.conversation
                    ?.let { newConversation ->
                        thisConversation.lastDate = newConversation.lastDate
                        // lastDate is always taken from the newest matching event. The assigner
                        // and inbox fields are copied together when any of them differs.
                        if (thisConversation.assignerType != newConversation.assignerType
                                || thisConversation.assignerId != newConversation.assignerId
                                || thisConversation.isInInbox != newConversation.isInInbox) {
                            thisConversation.assignerType = newConversation.assignerType
                            thisConversation.assignerId = newConversation.assignerId
                            thisConversation.isInInbox = newConversation.isInInbox
                        }
                    }

            // Rebuilds the menu so that the inbox action and the assign list match the copied
            // state.
            fragment.refreshOptionsMenu()
            // In the three-message example, notification is true if either of the two messages
            // comes from an account other than the current one, and the returned batch keeps only
            // the message of the other conversation. A fragment that is not added hands back
            // everything.
            if (fragment.isAdded) {
                return MessageBatch(
                        notification = newMessages.any {  it: CpConversationMessage -> it.conversation?.id == thisConversation.id && it.message?.accountId != Session.currentAccountId },
                        messages = newMessages.filter { it: CpConversationMessage -> it.conversation?.id != thisConversation.id })
            }
            return MessageBatch(newMessages)
        }

    }

    /**
     * Opens the user info screen for the current user; with no user, nothing happens.
     */
    private class AssignerClickHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v:View) {
            val fragment = reference.get() ?: return
            val user     = fragment.user ?: return
            UserInfosActivity.start(fragment, user)
        }
    }

    /**
     * Marks the temporary message as sent with the server's id. A new conversation returned by the
     * first send is adopted so that later sends carry its id as ticketId. It then reports the send
     * through Ws.sendMessage with the request's user, the response timestamp and the note flag.
     */
    private class MessageSendSuccessHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>, val message: ChatMessage?, val request: MessagesService.MessagesAddRequest, val isNote : Boolean) : (MessagesService.MessagesAddResponse) -> Unit {
        override fun invoke(it:MessagesService.MessagesAddResponse) {
            val fragment = reference.get() ?: return
            fragment.adapter.onMessageSent(message, it.conversationMessageId)
            it.conversation?.let { _conversation ->
                if (fragment.conversation == null) {
                    fragment.setConversation(_conversation)
                }
            }
            Ws.sendMessage(request.userId, it.timestamp, isNote)
        }
    }

    /**
     * Sends this agent's typing state after each edit, using the input area's note state and the
     * text. The send is skipped while the conversation or the user is unknown, with no account, or
     * without the input area. It always refreshes the send button afterwards.
     */
    private class TypingWatcher(val reference : WeakReference<app.chat.conversation.ChatFragment>) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val fragment = reference.get() ?: return
            val myAccount = Session.currentAccount
            val conversationId = fragment.ticketId
            val userId = fragment.userId
            val layout : StateNoteLinearLayout? = fragment.view?.findViewById(ViewIds.input_area)
            if (conversationId != 0L && myAccount != null && userId != 0L && layout != null) {
                // The trim removes only space characters, so "  hi\n " becomes "hi\n".
                Ws.sendTyping(myAccount, conversationId, userId, layout.getStateNote(), s.toString().trim { it == ' ' })
            }
            fragment.updateSendButton()
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
    }

    /**
     * The error itself is not inspected. The adapter keeps the request beside the temporary
     * message so the message can be retried.
     */
    private class MessageSendErrorHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>, val message: ChatMessage?, val request: MessagesService.MessagesAddRequest) : (ErrorRx.Error?) -> Unit {
        override fun invoke(_ignore:ErrorRx.Error?) {
            val fragment = reference.get() ?: return
            fragment.adapter.setRetryRequest(message, request)
        }
    }

    /**
     * Keeps exactly one tab selected and sets the input area's note state to match the note tab.
     * When text is present, it then moves the typing indicator between the two modes.
     */
    private class TabSelectionHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (View) -> Unit {
        override fun invoke(v: View) {
            val fragment = reference.get() ?: return

            val selection : Boolean = v == fragment.requireView().findViewById<TextView>(ViewIds.input_tab_message)
            fragment.requireView().findViewById<TextView>(ViewIds.input_tab_message)!!.isSelected = selection
            fragment.requireView().findViewById<TextView>(ViewIds.input_tab_note)!!.isSelected = !selection
            fragment.requireView().findViewById<StateNoteLinearLayout>(ViewIds.input_area)!!.setStateNote(!selection)
            fragment.requireView().findViewById<StateNoteLinearLayout>(ViewIds.input_area)!!.refreshDrawableState()

            val conversationId = fragment.ticketId
            val userId         = fragment.userId
            val text           = fragment.getMessageTextValue()
            // The first call sends the previous mode with null text; the second sends the new
            // mode, the value just given to setStateNote, with the text. Unlike TypingWatcher,
            // this check does not test userId.
            if (conversationId != 0L && text.isNotEmpty()) {
                Session.currentAccount?.let { myAccount : MyAccount ->
                    Ws.sendTyping(myAccount, conversationId, userId, selection, null)
                    Ws.sendTyping(myAccount, conversationId, userId, !selection, text)
                }
            }
        }
    }

    /**
     * A no-op action that only gives the Snackbar an OK button; tapping it dismisses the Snackbar.
     */
    private class EmptyClickListener : View.OnClickListener {
        override fun onClick(v : View) { }

        companion object {
            val EMPTY_CLICK_LISTENER  = ChatFragment.EmptyClickListener()
        }

    }

    /**
     * Stops the loading row and shows an error Snackbar whose retry reruns loadHeaderAndMessages,
     * which clears the list and requests the first page again.
     */
    private class LoadErrorHandler(val reference : WeakReference<app.chat.conversation.ChatFragment>) : (ErrorRx.Error?) -> Unit {
        override fun invoke(e: ErrorRx.Error?) {
            val fragment = this.reference.get() ?: return
            fragment.adapter.setLoading(false)
            fragment.view?.findViewById<RecyclerView?>(ViewIds.recyclerview)?.let { recycler ->
                ErrorRx.Error.showSnackbar(recycler.context, recycler, e, RetryClickListener(this.reference, e))
            }
        }

        /**
         * Retry reloads through the weak reference and does nothing once the fragment is gone.
         */
        class RetryClickListener(val reference: WeakReference<app.chat.conversation.ChatFragment>, val e : ErrorRx.Error?) : (View) -> Unit {
            override fun invoke(it: View) {
                reference.get()?.loadHeaderAndMessages()
            }
        }
    }

    /**
     * Sends the chosen canned text with no attachments, in the mode captured when the dialog was
     * opened.
     */
    private class CannedResponseHandler(val fragment : ChatFragment, val isNote: Boolean) : (String) -> Unit {
        override fun invoke(cannedContent: String) {
            this.fragment.sendMessage(cannedContent, isNote)
        }
    }




	/**
	 * Flips the button only when its mode must change. A selected, send-mode button with text or
	 * attachments returns early, as does an unselected button with neither. For example, clearing
	 * the last character while in send mode gives showSend false and the canned icon.
	 */
	internal fun updateSendButton(){
		val sendButton = view?.findViewById<ImageButton>(ViewIds.input_canned_send)
		// Without a view the button is null, the test is false and the else branch runs; only
		// space characters count as empty text.
		val showSend = if (sendButton?.isSelected == true) {
			if (getMessageTextValue().isNotEmpty() || this.attachments.isNotEmpty()) return
			false
		} else {
			if (getMessageTextValue().isEmpty() && this.attachments.isEmpty()) return
			true
		}
		view?.findViewById<ImageButton>(ViewIds.input_canned_send)?.also {
			// The mode is set before the animation, so a click during the 200 ms shrink and grow
			// already sees the new mode. The icon is swapped at scale 0, between the two phases.
			it.isSelected = showSend
			it.animate().setDuration(100).scaleX(0f).scaleY(0f).setListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) { }
				override fun onAnimationEnd(animation: Animator) {
					it.setImageResource(showSend.choose(R.drawable.ic_ath_send, R.drawable.ic_ath_add_clear))
					it.animate().setDuration(100).scaleX(1f).scaleY(1f).setListener(null)
				}
				override fun onAnimationCancel(animation: Animator) { }
				override fun onAnimationRepeat(animation: Animator) { }
			})
		}
	}

	/**
	 * Returns true for every item, so the click is always reported as consumed, including ids that
	 * match no branch.
	 */
	private val menuItemListener : (MenuItem) -> Boolean = object : (MenuItem) -> Boolean {
		val fragmentRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(menuItem: MenuItem) : Boolean {
			fragmentRef.get()?.let {
				when {
					R.id.menu_action_mark_as_done == menuItem.itemId -> it.markAsDone()
					R.id.menu_action_back_to_inbox == menuItem.itemId -> it.backToInbox()
					// Shares the conversation URL as plain text through the system chooser.
					R.id.menu_action_share_ticket_link == menuItem.itemId -> it.conversation?.let { conversation ->
						it.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, conversation.conversationUrl), null))
					}
					// Inbox items carry the inbox type as group id and the inbox id as item id
					// (Inbox.addToMenu). An id that matches no inbox does nothing.
					menuItem.groupId == Inbox.AssignerType.ACCOUNT.toInt || menuItem.groupId == Inbox.AssignerType.TEAM.toInt -> Session.inboxes
							?.toInboxesSequence(true, true)
							?.firstOrNull(InboxMatchPredicate(menuItem.itemId.toLong(), Inbox.AssignerType.fromInt(menuItem.groupId)))
							?.let { inbox -> it.assign(inbox)
                    // The event is logged as soon as the assign request is dispatched, before its
                    // result is known.
                    AnalyticsTracker.logConversationAssigned(it.requireContext()) }
				}
			}
			return true
		}
	}

	/**
	 * Does nothing without a conversation. requireView throws when there is no view, so this must
	 * run while the view exists. Success closes the chat, and failure hides the progress bar and
	 * shows an error dialog.
	 */
	internal fun assign(inbox : Inbox){
		conversation?.let {
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			ApiClient.assignConversation(
					conversation = it,
					inbox = inbox,
					onSuccess = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onFailure = {
						fragmentRef.get()?.run {
							view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
							context?.let { context ->
								AlertDialog.Builder(context).setTitle(R.string.activity_chat__assign_to_error).setMessage(R.string.activity_chat__assign_error).setPositiveButton(android.R.string.ok, null).show()
							}
						}
					}
			)
		}
	}

	/**
	 * Same flow as assign, but it removes the conversation from the inbox. The menu shows this
	 * item only while isInInbox is true.
	 */
	internal fun markAsDone(){
		conversation?.let {
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			ApiClient.removeConversationFromInbox(
					conversation = it,
					onSuccess = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onFailure = {
						fragmentRef.get()?.run {
							view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
							context?.let { context ->
								AlertDialog.Builder(context).setMessage(R.string.activity_chat__assign_error).setPositiveButton(android.R.string.ok, null).show()
							}
						}
					},
					context         = context
			)
		}
	}

	/**
	 * Counterpart of markAsDone, shown only while the conversation is not in the inbox.
	 */
	internal fun backToInbox(){
		conversation?.let {
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			ApiClient.addConversationToInbox(
					conversation = it,
					onSuccess    = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onFailure = {
						fragmentRef.get()?.run {
							view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
							context?.let { context ->
								AlertDialog.Builder(context).setMessage(R.string.activity_chat__assign_error).setPositiveButton(android.R.string.ok, null).show()
							}
						}
					},
					context         = context
			)
		}
	}

	/**
	 * When the navigator's removeConversationFragment returns true, nothing else is done;
	 * otherwise the hosting activity is finished.
	 */
	internal fun finishActivityIfNeeded(){
		when{
			ConversationNavigator.removeConversationFragment(this) -> Unit
			else -> activity?.finish()
		}
	}

	/**
	 * Returns "" without a view. Only space characters are trimmed, so the result can still hold
	 * newlines.
	 */
	private fun getMessageTextValue(): String = view?.findViewById<EditText>(ViewIds.input_et)?.text?.toString()?.trim { it == ' ' } ?: ""

	/**
	 * Without an activity, nothing happens. On phone layouts the activity menu is invalidated, and
	 * in all layouts the toolbar menu is rebuilt directly through onCreateOptionsMenu.
	 */
	private fun refreshOptionsMenu(){
		activity?.let { activity ->
			if(ViewUtils.phoneLayout) {
				activity.invalidateOptionsMenu()
			}
			view?.findViewById<Toolbar_NoTitle>(ViewIds.toolbar)?.menu?.let { menu ->
				onCreateOptionsMenu(menu, activity.menuInflater)
			}
		}
	}

	/**
	 * ticketId follows the conversation and falls back to 0 for null, which the typing filters and
	 * requests rely on.
	 */
	private fun setConversation(conversation: Conversation?){
		this.conversation = conversation

		ticketId = conversation?.id ?: 0L

		adapter.setOpenedFromPage(conversation?.openedFromPage)

		refreshOptionsMenu()
	}

	/**
	 * Swaps each registry's previous callback for the current one. All callbacks except the
	 * new-messages handler are the same instances each time, so a second call leaves them in
	 * place.
	 */
	private fun setupListeners(){
		val fragmentRef = weakReference(this)

		// Each callback keeps only the events of this conversation or this user.
		val newMessageListener : (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit = userDataCallback
		UserAttributeListeners.replace(newMessageListener, messageListener)
		messageListener = newMessageListener

		val newConversationListener : (Long, Long, Long) -> Unit = seenUpdateCallback
		SeenListeners.replace(newConversationListener, conversationListener)
		conversationListener = newConversationListener

		// The previous handle is passed in and the returned one is stored, so onDestroyView
		// unregisters the latest subscription.
		subscription = TypingRegistry.register(
				accountTypingCallback,
				userTypingCallback,
				subscription
		)

		val newConversationUpdate : (Long) -> Unit = conversationCloseCallback
		LongListeners.replace(newConversationUpdate, onConversationUpdate)
		onConversationUpdate = newConversationUpdate

		val newMessagesListener : (Array<CpConversationMessage>) -> MessageBatch = NewMessagesHandler(fragmentRef)
		MessageListeners.replaceListener(newMessagesListener, messagesListener)
		messagesListener = newMessagesListener
	}

	/**
	 * Silently does nothing without an app id. The temporary message exists only when an account
	 * is known, and both handlers accept a null message.
	 */
	internal fun sendMessage(text: String, isNote: Boolean = false, attachments: Array<ChatMessage.Attachment>? = null) {
		val appId = Session.currentApp?.appId ?: return
		val tmpMessage = Session.currentAccount?.let { account ->
			ChatMessage.getMessageTmp(account, text, isNote, attachments, conversation)
		}
		tmpMessage?.apply { adapter.addMessage(this) }
		// ticketId and userId are read at call time. For a new conversation, ticketId is 0 until
		// MessageSendSuccessHandler adopts the server's conversation.
		val request = MessagesService.MessagesAddRequest(appId, ticketId, userId, text, isNote, false, attachments)
		val fragmentRef = weakReference(this)
		ApiClient.addMessage(
				request = request,
				onSuccess = MessageSendSuccessHandler(fragmentRef, tmpMessage, request, isNote),
				onFailure = MessageSendErrorHandler(fragmentRef, tmpMessage, request),
				context = context)
		// First message of a new conversation
		if (ticketId == 0L) {
			// Checked right after dispatch, while ticketId still holds the value used for this
			// send.
			AnalyticsTracker.logNewConversation(context)
		}
	}

	/**
	 * Needs the toolbar icon and the recycler, and does nothing without a user. It clears the
	 * list, fills the header, updates and subscribes to online status, and requests the first page
	 * when there is a conversation.
	 */
	private fun loadHeaderAndMessages() {
		val userIcon          = view?.findViewById<ImageView>(ViewIds.toolbar_user_icon) ?: return
		val messagesRecyclerView  = view?.findViewById<RecyclerView>(ViewIds.recyclerview) ?: return

		user?.let { currentUser ->
			adapter.clearMessages()

			// The avatar is requested at 42 dp converted to pixels, with a placeholder if the URL
			// is missing.
			val userIconLength = ViewUtils.dpToPx(42)
			MediaLoaderUtils.loadCircularImage(userIcon.context, currentUser.getImageUrl(userIconLength) ?: "", userIcon, R.drawable.ic_avatar_round_24dp, userIconLength, true)

			view?.findViewById<TextView>(ViewIds.toolbar_user_name)?.text = currentUser.name

			onlineStatusCallback()

			Session.current?.subscribeOnlineStatus(longArrayOf(userId), onlineStatusCallback)

			conversation?.let { conversation ->
				val requestTime = System.currentTimeMillis()
				// Tagging the recycler with the request time lets only the newest request's
				// response be applied. For example, after a load at 100 and a retry at 200, a late
				// reply to 100 sees tag 200 and is dropped; once reply 200 lands, the tag is
				// cleared, so reply 100 is dropped as well.
				messagesRecyclerView.setTag(R.id.request_marker, requestTime)
				adapter.setLoading(true)
				val appId = Session.currentApp?.appId
				if (appId != null) {
					val fragmentRef = weakReference(this)
					ApiClient.getMessages(
							request = MessagesService.MessagesFilterRequest(appId, conversation)
									.perPage(LOAD_MESSAGES_AMOUNT)
									.messagesFromId(adapter.getOldestMessageId()),
							onSuccess = { messages ->
								fragmentRef.get()?.let { fragment ->
									// Only the response to the latest request is shown
									val recyclerView = fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview)
									if (recyclerView != null && recyclerView.getTag(R.id.request_marker) == requestTime) {
										recyclerView.setTag(R.id.request_marker, null)
										fragment.adapter.setMessages(messages.asList())
										fragment.adapter.setLoading(false)
                    fragment.scrollListener.setHasMoreMessages(messages.size == LOAD_MESSAGES_AMOUNT)
										// Scrolling back for older pages is enabled only after the
										// first page is shown.
										fragment.scrollListener.setEnabled(true)
									}
								}
							},
							onFailure = LoadErrorHandler(fragmentRef)
					)
				} else {
					// Without a current app no request can be built, and the session is ended.
					Session.logout(activity)
				}
			}
		}
	}

	/**
	 * Arguments are read here and not in onCreateView, so the views that loadHeaderAndMessages
	 * looks up already exist.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val conversation : Conversation?  = arguments?.getParcelable(EXTRA_CONVERSATION)
		val user         : UserAccountAssigner? = arguments?.getParcelable(EXTRA_USER)
		setConversationAndUser(conversation, user)
	}

	/**
	 * Can also be called later to switch chats. The conversation's user wins over the separate
	 * user; for example, a conversation with user 7 and a user 9 gives userId 7, and neither gives
	 * 0. Any notification for the conversation is dismissed.
	 */
	fun setConversationAndUser(conversation: Conversation? = null, user: UserAccountAssigner? = null){
		setConversation(conversation)
		this.user = conversation?.user ?: user
		userId = conversation?.user?.id ?: user?.id ?: 0L

		loadHeaderAndMessages()

		val conversationId = conversation?.id
		val context = this.context
		if (context != null && conversationId != null) {
			MessageNotifier.dismissNotification(context.applicationContext, conversationId)
		}
	}

	/**
	 * Request code 1000 comes from the attach button's picker. A picked URI already present among
	 * the attachments is rejected with a Snackbar.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		when(requestCode) {
			1000 -> if(resultCode == Activity.RESULT_OK) {
				val context = this.context ?: return
				val uri = intent?.data ?: return
				val view = this.view ?: return
				attachments.forEach {
					if(uri == it.localUri){
						Snackbar.make(view, R.string.attachments__attachments_already_attached_error, Snackbar.LENGTH_INDEFINITE).apply {
							setAction(android.R.string.ok, {it.removeCallbacks(null)})
							setActionTextColor(ContextCompat.getColor(context, R.color.malibu))
							show()
						}
						return
					}
				}
				// Any exception while reading the URI leaves att null, so the pick is ignored with
				// no message.
				val att: ChatMessage.Attachment? = try {
					ChatMessage.Attachment.fromUri(context, uri)
				} catch (exception: Exception) {
					// An unreadable file is not attached
					null
				}
				if(att != null) {
					// Files whose localFileSize exceeds 5000000 are refused with an indefinite
					// Snackbar.
					if(att.localFileSize > 5000000){
						Snackbar.make(view, R.string.attachments__attachments_max_size_error, Snackbar.LENGTH_INDEFINITE).apply {
							setAction(android.R.string.ok, {})
							setActionTextColor(ContextCompat.getColor(context, R.color.malibu))
							show()
						}
					} else {
						// The attachment is stored before its chip is built. The chip's click
						// removes both the attachment and the chip, then refreshes the send
						// button.
						this.attachments.add(att)
						val fragmentRef = weakReference(this)
						val attachmentsView = view.findViewById<LinearLayout>(ViewIds.input_attachments)
						val tv = (LayoutInflater
								.from(context)
								.inflate(R.layout.li_chat_messageitem_attachment, view.findViewById<LinearLayout>(ViewIds.input_attachments), false) as TextView).apply {
							// The file name is shown underlined through HTML, with an icon chosen
							// by type and a generic file icon for every other type.
							text = ViewUtils.fromHtml(String.format("<u>%s</u>", att.fileName))
							setCompoundDrawablesWithIntrinsicBounds(when (att.type) {
								ChatMessage.Attachment.TYPE.ARCHIVE -> R.drawable.ic_attach__archive
								ChatMessage.Attachment.TYPE.DOCUMENT -> R.drawable.ic_attach__document
								ChatMessage.Attachment.TYPE.PDF -> R.drawable.ic_attach__pdf
								ChatMessage.Attachment.TYPE.PICTURE -> R.drawable.ic_attach__picture
								ChatMessage.Attachment.TYPE.XLS -> R.drawable.ic_attach__xls
								else -> R.drawable.ic_attach__file
							}, 0, 0, 0)
							setPadding(0,0,0, ViewUtils.dpToPx(5))
							setOnClickListener { clickedView ->
								fragmentRef.get()?.let { fragment ->
									fragment.attachments.remove(att)
									clickedView.setOnClickListener(null)
									(clickedView.parent as? ViewGroup)?.removeView(clickedView)
									fragment.updateSendButton()
								}
							}
						}
						attachmentsView.addView(tv)
						updateSendButton()
					}
				}
			}
			else -> super.onActivityResult(requestCode, resultCode, intent)
		}
	}

	/**
	 * Ignores the supplied menu and inflater and works on the fragment's own toolbar. It clears
	 * and inflates again, so repeated calls from refreshOptionsMenu do not duplicate items;
	 * nothing happens without a conversation.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
		view?.findViewById<Toolbar_NoTitle>(ViewIds.toolbar)?.let { toolbar ->
			conversation?.let { conversation ->
				toolbar.menu?.clear()
				toolbar.inflateMenu(R.menu.fragment_chat)
				// isInInbox picks which of the two inbox actions becomes visible and clickable.
				toolbar.menu?.findItem(conversation.isInInbox.choose(R.id.menu_action_mark_as_done, R.id.menu_action_back_to_inbox))?.apply {
					isVisible = true
					setOnMenuItemClickListener(menuItemListener)
				}
				toolbar.menu?.findItem(R.id.menu_action_share_ticket_link)?.apply {
					setOnMenuItemClickListener(menuItemListener)
				}
				toolbar.menu?.findItem(R.id.menu_action_assign_to)?.subMenu?.let { subMenu ->
					val assignerId = conversation.assignerId
					val assignerType = conversation.assignerType
					// The assign submenu lists every inbox except the current assigner; both id
					// and type must match for an inbox to be left out.
					Session.inboxes
							?.toInboxesSequence(true, true)
							?.filter { inbox -> !(inbox.id == assignerId && inbox.assignerType == assignerType) }
							?.forEach { inbox ->
								inbox.addToMenu(toolbar.context, subMenu, menuItemListener)
							}
				}
			}
		}
	}

	//region Lifecycle

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// On phone layouts the activity adopts this toolbar. The listeners are registered here,
		// before onViewCreated calls setConversationAndUser.
		val rootView = inflater.inflate(R.layout.fragment_chat, container, false)

		if(ViewUtils.phoneLayout){
			(activity as? ChatActivity)?.setupToolbar(rootView.findViewById<Toolbar_NoTitle>(ViewIds.toolbar))
		}

		setHasOptionsMenu(true)
		setupListeners()

		rootView.findViewById<LinearLayout>(ViewIds.toolbar_user_container).setOnClickListener(onUserContainerClick)

		rootView.findViewById<RecyclerView>(ViewIds.recyclerview).also {
			it.setHasFixedSize(true)
			it.adapter = adapter
			// Disabled until loadHeaderAndMessages shows the first page, so an empty list cannot
			// trigger paging.
			scrollListener.setEnabled(false)
			it.addOnScrollListener(scrollListener)
		}

		rootView.findViewById<EditText>(ViewIds.input_et).addTextChangedListener(textWatcher)
		rootView.findViewById<EditText>(ViewIds.input_et).addTextChangedListener(TypingWatcher(weakReference(this)))
		// The message tab starts selected, making message the default mode; TabSelectionHandler
		// then keeps exactly one tab selected.
		rootView.findViewById<TextView>(ViewIds.input_tab_message).apply { isSelected = true; setOnClickListener(onTabClick) }
		rootView.findViewById<TextView>(ViewIds.input_tab_note).apply { setOnClickListener(onTabClick) }
		rootView.findViewById<ImageButton>(ViewIds.input_attach).apply { setOnClickListener(onAttachClick) }
		rootView.findViewById<ImageButton>(ViewIds.input_canned_send).apply { setOnClickListener(onCannedSendClick) }

		return rootView
	}

	/**
	 * Each unregister result replaces its field, and the typing handle is cleared the same way.
	 * The online status subscription is removed only when a user was known, using the same
	 * callback instance that was subscribed.
	 */
	override fun onDestroyView() {
		messageListener = UserAttributeListeners.unregister(messageListener)
		conversationListener = SeenListeners.unregister(conversationListener)
		subscription = TypingRegistry.unregister(subscription)
		messagesListener = MessageListeners.unregisterListener(messagesListener)
		onConversationUpdate = LongListeners.unregister(onConversationUpdate)

		if (0L != userId) {
			Session.current?.unsubscribeOnlineStatus(longArrayOf(userId), onlineStatusCallback)
		}

		super.onDestroyView()
	}

	//endregion

}
