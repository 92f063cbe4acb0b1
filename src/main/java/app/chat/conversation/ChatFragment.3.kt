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

import app.chat.ui.ViewIds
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

import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.MessagesService
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.Inbox
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.utils.AnalyticsTracker
import io.norveno.app.utils.EndlessScrollListener
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.Toolbar_NoTitle
import io.norveno.app.utils.ViewUtils
import io.norveno.app.utils.choose
import io.norveno.app.utils.weakReference

import java.lang.ref.WeakReference

import org.json.JSONObject

internal class ChatFragment : Fragment(){

	companion object {
		const val EXTRA_CONVERSATION = "EXTRA_CONVERSATION"
		const val EXTRA_USER = "EXTRA_USER"

		fun newInstance(conversation : Conversation? = null, user: UserAccountAssigner? = null): ChatFragment = ChatFragment().apply {
			arguments = Bundle().apply {
				putParcelable(EXTRA_CONVERSATION, conversation)
				putParcelable(EXTRA_USER, user)
			}
		}
	}

	//region Listeners

	private val onlineStatusCallback : () -> Unit = object : () -> Unit {
		// Listeners reach the fragment only through a weak reference, so views and registries
		// holding them do not keep the fragment alive.
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke() {
			activityRef.get()?.let { fragment ->
				val isOnline = Session.getCurrent()?.isOnline(fragment.userId) == true
				fragment.view?.findViewById<TextView>(ViewIds.toolbar_user_status)?.also {
					it.text = fragment.getString(isOnline.choose(R.string.activity_chat__toolbar_subtitle_online, R.string.activity_chat__toolbar_subtitle_offline))
					it.setTextColor(ContextCompat.getColor(it.context, isOnline.choose(R.color.graple, R.color.silver2)))
				}
			}
		}
	}

	private val onUserContainerClick : (View) -> Unit = object : (View) -> Unit {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)
		override fun invoke(view: View) {
			activityRef.get()?.let {
				it.activity?.findViewById<DrawerLayout>(ViewIds.drawer_layout)?.openDrawer(GravityCompat.END)
			}
		}
	}

	private var subscription: TypingCallbacks? = null

	private val textWatcher = object : TextWatcher {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
			activityRef.get()?.updateSendButton()
		}

		override fun afterTextChanged(editable: Editable) {}
	}

	private val onTabClick : (View) -> Unit = object : (View) -> Unit {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(view: View) {
			activityRef.get()?.let {
				val isNote = view.id == ViewIds.input_tab_note
				it.view?.findViewById<TextView>(ViewIds.input_tab_message)?.isSelected = !isNote
				it.view?.findViewById<TextView>(ViewIds.input_tab_note)?.isSelected = isNote
			}
		}
	}

	private val onAttachClick : (View) -> Unit = object : (View) -> Unit {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(view: View) {
			activityRef.get()?.let {
				try {
					// Request code 1000 must match the branch in onActivityResult.
					it.startActivityForResult(
							Intent(Intent.ACTION_GET_CONTENT)
									.setType("*/*")
					, 1000)
				} catch (activityNotFoundException: ActivityNotFoundException) {
					// This dialog is shown when no installed app can handle ACTION_GET_CONTENT.
					AlertDialog.Builder(view.context).setMessage(R.string.attachments__enable_attach_choser).setPositiveButton(android.R.string.ok, null).show()
				}
			}
		}
	}

	private val onCannedSendClick : (View) -> Unit = object : (View) -> Unit {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(view: View) {
			activityRef.get()?.let {
				val text = it.getMessageTextValue()
				// In the add/clear state a click sends nothing, and neither does a send-state
				// click with no text and no attachments.
				if (view.isSelected && (text.isNotEmpty() || it.attachments.isNotEmpty())) {
					val isNote = it.view?.findViewById<TextView>(ViewIds.input_tab_note)?.isSelected == true
					// With no attachments, null is passed instead of an empty array.
					val attachments = if(it.attachments.isEmpty()) null else it.attachments.toTypedArray()

					it.sendMessage(
							text = text,
							isNote = isNote,
							attachments = attachments)

					// Clearing the text fires the watcher while attachments are still present. The
					// explicit updateSendButton after clearing them is what switches the icon
					// back.
					it.view?.findViewById<EditText>(ViewIds.input_et)?.setText("")
					it.attachments.clear()
					it.view?.findViewById<LinearLayout>(ViewIds.input_attachments)?.removeAllViews()
					it.updateSendButton()
				}
			}
		}
	}

	private val scrollListener = EndlessScrollListener(object : EndlessScrollListener.Action {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun loadMore() {
			activityRef.get()?.let { fragment ->
				val appId = Session.getCurrentApp()?.appId ?: return
				val conversation = fragment.conversation ?: return
				ApiClient.getMessages(
						request = MessagesService.MessagesFilterRequest(appId, conversation)
								.perPage(15)
								.messagesUntilId(fragment.adapter.getOldestMessageId()),
						onSuccess = { messages ->
							activityRef.get()?.adapter?.addMessages(messages)
						},
						onError = {}
				)
			}
		}
	})

	private var userId = 0L
	private var ticketId = 0L
	private var conversation : Conversation? = null
	private var user : UserAccountAssigner? = null
	private val attachments : ArrayList<ChatMessage.Attachment> by lazy { ArrayList<ChatMessage.Attachment>() }
	private val adapter = MessageAdapter()

	private var messagesListener : ((Array<CpConversationMessage>) -> MessageBatch)? = null

	private var onConversationUpdate : ((Long) -> Unit)? = null

	private var messageListener : ((Long, Boolean, String?, Any?, UserInfos.Cast?, JSONObject?) -> Unit)? = null

	private var conversationListener : ((Long, Long, Long) -> Unit)? = null

	//endregion



	private fun updateSendButton(){
		val sendButton = view?.findViewById<ImageButton>(ViewIds.input_canned_send)
		// A selected button means the send icon is showing. Each branch returns early when the
		// icon already matches the content, so typing more text never restarts the animation. Only
		// the switches between empty and non-empty input get past here.
		val showSend = if (sendButton?.isSelected == true) {
			if (getMessageTextValue().isNotEmpty() || this.attachments.isNotEmpty()) return
			false
		} else {
			if (getMessageTextValue().isEmpty() && this.attachments.isEmpty()) return
			true
		}
		view?.findViewById<ImageButton>(ViewIds.input_canned_send)?.also {
			it.isSelected = showSend
			// The button shrinks for 100 ms, swaps its icon while invisible, then grows back for
			// 100 ms.
			it.animate().setDuration(100).scaleX(0f).scaleY(0f).setListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) { }
				override fun onAnimationEnd(animation: Animator) {
					it.setImageResource(showSend.choose(R.drawable.ic_ath_send, R.drawable.ic_ath_add_clear))
					// The animator returned by animate() keeps its listener between animations.
					// Clearing it stops the grow animation's end from calling onAnimationEnd
					// again, which would restart the shrink forever.
					it.animate().setDuration(100).scaleX(1f).scaleY(1f).setListener(null)
				}
				override fun onAnimationCancel(animation: Animator) { }
				override fun onAnimationRepeat(animation: Animator) { }
			})
		}
	}

	private val menuItemListener : (MenuItem) -> Boolean = object : (MenuItem) -> Boolean {
		val activityRef: WeakReference<ChatFragment> = weakReference(this@ChatFragment)

		override fun invoke(menuItem: MenuItem) : Boolean {
			activityRef.get()?.let {
				when {
					R.id.menu_action_mark_as_done == menuItem.itemId -> it.markAsDone()
					R.id.menu_action_back_to_inbox == menuItem.itemId -> it.backToInbox()
					R.id.menu_action_share_ticket_link == menuItem.itemId -> it.conversation?.let { conversation ->
						it.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, conversation.link), null))
					}
					// Items in group 10 are inboxes, and their item id is the inbox id. An id that
					// matches no inbox does nothing.
					menuItem.groupId == 10 -> Session.inboxes
							?.toInboxesSequence(true, true)
							?.firstOrNull { inbox -> inbox.id == menuItem.itemId.toLong() }
							?.let { inbox -> it.assign(inbox) }
					// Item 20 calls assign with no inbox.
					menuItem.itemId == 20 -> it.assign(null)
				}
			}
			// The click is always reported as handled, even when no branch matched.
			return true
		}
	}

	private fun assign(inbox : Inbox?){
		conversation?.let {
			// requireView throws when the fragment has no view.
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			// The progress bar is hidden only on error. On success the fragment or activity is
			// closed instead.
			ApiClient.assignConversation(
					conversation = it,
					inbox = inbox,
					onSuccess = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onError = {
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

	private fun markAsDone(){
		conversation?.let {
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			ApiClient.addConversationToInbox(
					conversation = it,
					onSuccess = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onError = {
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

	private fun backToInbox(){
		conversation?.let {
			requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
			val fragmentRef = weakReference(this)
			ApiClient.removeConversationFromInbox(
					conversation = it,
					onSuccess    = {
						fragmentRef.get()?.finishActivityIfNeeded()
					},
					onError = {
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

	private fun finishActivityIfNeeded(){
		when{
			// When the navigator removes this fragment, nothing more is done. Otherwise the
			// hosting activity finishes.
			ConversationNavigator.removeConversationFragment(this) -> Unit
			else -> activity?.finish()
		}
	}

	/**
	 * Only spaces are trimmed, so tabs and newlines at the ends stay. For example, "  hi\n" gives
	 * "hi\n". Without a view or text, the result is "".
	 */
	private fun getMessageTextValue(): String = view?.findViewById<EditText>(ViewIds.input_et)?.text?.toString()?.trim { it == ' ' } ?: ""

	private fun refreshOptionsMenu(){
		activity?.let { activity ->
			if(ViewUtils.getPhoneLayout()) {
				activity.invalidateOptionsMenu()
			}
			view?.findViewById<Toolbar_NoTitle>(ViewIds.toolbar)?.menu?.let { menu ->
				onCreateOptionsMenu(menu, activity.menuInflater)
			}
		}
	}

	private fun setConversation(conversation: Conversation?){
		this.conversation = conversation

		// ticketId 0 stands for no conversation yet, and sendMessage keys off it.
		ticketId = conversation?.id ?: 0L

		adapter.setTypingUserName(conversation?.openedFromPage)

		refreshOptionsMenu()
	}

	private fun setupListeners(){
		val fragmentRef = weakReference(this)

		val newMessageListener : (Long, Boolean, String?, Any?, UserInfos.Cast?, JSONObject?) -> Unit = { changedUserId, _, _, _, _, _ ->
			fragmentRef.get()?.takeIf { it.userId == changedUserId }?.loadHeaderAndMessages()
		}
		// replace receives the previous listener so a second setup swaps it rather than adding a
		// duplicate. The stored value is what onDestroyView unregisters.
		UserAttributeListeners.replace(newMessageListener, messageListener)
		messageListener = newMessageListener

		val newConversationListener : (Long, Long, Long) -> Unit = { conversationId, _, _ ->
			fragmentRef.get()?.takeIf { it.ticketId == conversationId }?.adapter?.notifyDataSetChanged()
		}
		SeenListeners.replace(newConversationListener, conversationListener)
		conversationListener = newConversationListener

		subscription = TypingRegistry.register(
				{ fragmentRef.get()?.adapter?.setTyping(true) },
				{ fragmentRef.get()?.adapter?.setTyping(false) },
				subscription
		)

		val newConversationUpdate : (Long) -> Unit = { conversationId ->
			fragmentRef.get()?.takeIf { it.ticketId == conversationId }?.finishActivityIfNeeded()
		}
		LongListeners.replace(newConversationUpdate, onConversationUpdate)
		onConversationUpdate = newConversationUpdate

		val newMessagesListener : (Array<CpConversationMessage>) -> MessageBatch = { messages ->
			fragmentRef.get()?.adapter?.addMessages(messages)
			MessageBatch(messages)
		}
		MessageListeners.replaceListener(newMessagesListener, messagesListener)
		messagesListener = newMessagesListener
	}

	private fun sendMessage(text: String, isNote: Boolean = false, attachments: Array<ChatMessage.Attachment>? = null) {
		val appId = Session.getCurrentApp()?.appId ?: return
		val tmpMessage = Session.getCurrentAccount()?.let { account ->
			ChatMessage.getMessageTmp(account, text, isNote, attachments, conversation)
		}
		tmpMessage?.apply { adapter.addMessage(this) }
		val request = MessagesService.MessagesAddRequest(appId, ticketId, userId, text, isNote, false, attachments)
		val fragmentRef = weakReference(this)
		ApiClient.addMessage(
				request = request,
				onSuccess = {
					fragmentRef.get()?.let { fragment ->
						if (fragment.ticketId == 0L) {
							fragment.setConversation(it.getConversation())
						}
						fragment.adapter.notifyDataSetChanged()
					}
				},
				onError = {
					tmpMessage?.isError = true
					fragmentRef.get()?.adapter?.notifyDataSetChanged()
				},
				context = context)
		// First message of a new conversation
		if (ticketId == 0L) {
			AnalyticsTracker.logNewConversation(context)
		}
	}

	private fun loadHeaderAndMessages() {
		val userIcon          = view?.findViewById<ImageView>(ViewIds.toolbar_user_icon) ?: return
		val messagesRecyclerView  = view?.findViewById<RecyclerView>(ViewIds.recyclerview) ?: return

		user?.let { currentUser ->
			adapter.clearMessages()

			val userIconLength = ViewUtils.dpToPx(42)
			MediaLoaderUtils.loadCircularImage(userIcon.context, currentUser.getImageUrl(userIconLength), userIcon, R.drawable.ic_avatar_round_24dp, userIconLength, true)

			view?.findViewById<TextView>(ViewIds.toolbar_user_name)?.text = currentUser.name

			onlineStatusCallback()

			// This is unsubscribed in onDestroyView, and only when userId is not 0.
			Session.getCurrent()?.subscribeOnlineStatus(longArrayOf(userId), onlineStatusCallback)

			conversation?.let { conversation ->
				val requestTime = System.currentTimeMillis()
				// Each load stamps the list with its start time, and a newer load overwrites it.
				// For example, if loads start at t=100 and t=200, only the t=200 response passes
				// the check in onSuccess.
				messagesRecyclerView.setTag(R.id.request_marker, requestTime)
				// The typing indicator doubles as the loading indicator until the first page
				// arrives.
				adapter.setTyping(true)
				val appId = Session.getCurrentApp()?.appId
				if (appId != null) {
					val fragmentRef = weakReference(this)
					ApiClient.getMessages(
							request = MessagesService.MessagesFilterRequest(appId, conversation)
									.perPage(15)
									.messagesFromId(adapter.getOldestUnseenId()),
							onSuccess = { messages ->
								fragmentRef.get()?.let { fragment ->
									// Only the response to the latest request is shown
									val recyclerView = fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview)
									// A response applies only while the marker still holds its own
									// request time. Clearing it means a repeated or late reply for
									// the same request cannot add the messages twice.
									if (recyclerView != null && recyclerView.getTag(R.id.request_marker) == requestTime) {
										recyclerView.setTag(R.id.request_marker, null)
										fragment.adapter.addMessages(messages)
										fragment.adapter.setTyping(false)
										// Paging older messages is enabled only after the first
										// page is shown.
										fragment.scrollListener.setEnabled(true)
									}
								}
							},
							onError = {
								fragmentRef.get()?.adapter?.setTyping(false)
							}
					)
				} else {
					// Without a current app the session is logged out instead of loading.
					Session.logout(activity)
				}
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val conversation : Conversation?  = arguments?.getParcelable(EXTRA_CONVERSATION)
		val user         : UserAccountAssigner? = arguments?.getParcelable(EXTRA_USER)
		setConversationAndUser(conversation, user)
	}

	fun setConversationAndUser(conversation: Conversation? = null, user: UserAccountAssigner? = null){
		setConversation(conversation)
		// The conversation's user takes precedence over the passed user. userId stays 0 when
		// neither is set.
		this.user = conversation?.user ?: user
		userId = conversation?.user?.id ?: user?.id ?: 0L

		loadHeaderAndMessages()

		val conversationId = conversation?.id
		val context = this.context
		if (context != null && conversationId != null) {
			MessageNotifier.dismissNotification(context.applicationContext, conversationId)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		when(requestCode) {
			1000 -> if(resultCode == Activity.RESULT_OK) {
				val context = this.context ?: return
				val uri = intent?.data ?: return
				val view = this.view ?: return
				// A file with the same uri is not attached twice. The return leaves
				// onActivityResult entirely, not just the loop.
				attachments.forEach {
					if(uri == it.localUri){
						Snackbar.make(view, R.string.attachments__attachments_already_attached_error, Snackbar.LENGTH_INDEFINITE).apply {
							setAction(android.R.string.ok, {it.removeCallbacks(null)})
							b0(ContextCompat.getColor(context, R.color.malibu))
							show()
						}
						return
					}
				}
				// If reading fails, att is null and nothing is attached or shown.
				val att: ChatMessage.Attachment? = try {
					ChatMessage.Attachment.fromUri(context, uri)
				} catch (exception: Exception) {
					// An unreadable file is not attached
					null
				}
				if(att != null) {
					// A file of 5000001 or more is refused, while exactly 5000000 is accepted.
					if(att.localFileSize > 5000000){
						Snackbar.make(view, R.string.attachments__attachments_max_size_error, Snackbar.LENGTH_INDEFINITE).apply {
							setAction(android.R.string.ok, {})
							b0(ContextCompat.getColor(context, R.color.malibu))
							show()
						}
					} else {
						this.attachments.add(att)
						val fragmentRef = weakReference(this)
						val attachmentsView = view.findViewById<LinearLayout>(ViewIds.input_attachments)
						val tv = (LayoutInflater
								.from(context)
								.inflate(R.layout.li_chat_messageitem_attachment, view.findViewById<LinearLayout>(ViewIds.input_attachments), false) as TextView).apply {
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
							// Tapping the attachment entry removes it from the list and the
							// layout, then updates the send button.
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

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
		view?.findViewById<Toolbar_NoTitle>(ViewIds.toolbar)?.let { toolbar ->
			conversation?.let { conversation ->
				toolbar.menu?.clear()
				toolbar.inflateMenu(R.menu.fragment_chat)
				// Only one of mark as done and back to inbox is made visible, depending on
				// isInInbox.
				toolbar.menu?.findItem(conversation.isInInbox().choose(R.id.menu_action_mark_as_done, R.id.menu_action_back_to_inbox))?.apply {
					isVisible = true
					setOnMenuItemClickListener(menuItemListener)
				}
				toolbar.menu?.findItem(R.id.menu_action_share_ticket_link)?.apply {
					setOnMenuItemClickListener(menuItemListener)
				}
				toolbar.menu?.findItem(R.id.menu_action_assign_to)?.subMenu?.let { subMenu ->
					val assignerId = conversation.assignerId
					val assignerType = conversation.assignerType
					// The inbox the conversation is already assigned to, matched by both id and
					// type, is left out of the submenu.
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
		val rootView = inflater.inflate(R.layout.fragment_chat, container, false)

		if(ViewUtils.getPhoneLayout()){
			(activity as? ChatActivity)?.setupToolbar(rootView.findViewById<Toolbar_NoTitle>(ViewIds.toolbar))
		}

		setHasOptionsMenu(true)
		// Listeners are registered with the view and released in onDestroyView.
		setupListeners()

		rootView.findViewById<LinearLayout>(ViewIds.toolbar_user_container).setOnClickListener(onUserContainerClick)

		rootView.findViewById<RecyclerView>(ViewIds.recyclerview).also {
			it.setHasFixedSize(true)
			it.adapter = adapter
			// Scrolling does not load older pages until the first page arrives.
			scrollListener.setEnabled(false)
			it.addOnScrollListener(scrollListener)
		}

		rootView.findViewById<EditText>(ViewIds.input_et).addTextChangedListener(textWatcher)
		// New messages default to the message tab rather than a note.
		rootView.findViewById<TextView>(ViewIds.input_tab_message).apply { isSelected = true; setOnClickListener(onTabClick) }
		rootView.findViewById<TextView>(ViewIds.input_tab_note).apply { setOnClickListener(onTabClick) }
		rootView.findViewById<ImageButton>(ViewIds.input_attach).apply { setOnClickListener(onAttachClick) }
		rootView.findViewById<ImageButton>(ViewIds.input_canned_send).apply { setOnClickListener(onCannedSendClick) }

		return rootView
	}

	override fun onDestroyView() {
		// Each unregister result is stored back so the field matches what the registry now holds.
		messageListener = UserAttributeListeners.unregister(messageListener)
		conversationListener = SeenListeners.unregister(conversationListener)
		subscription = TypingRegistry.unregister(subscription)
		messagesListener = MessageListeners.unregisterListener(messagesListener)
		onConversationUpdate = LongListeners.unregister(onConversationUpdate)

		if (0L != userId) {
			Session.getCurrent()?.unsubscribeOnlineStatus(longArrayOf(userId), onlineStatusCallback)
		}

		super.onDestroyView()
	}

	//endregion

}
