/*
 * Keeps a list of listener functions, each of which turns an incoming message array into a
 * MessageBatch, and uses their combined result to decide which new messages raise notifications
 * and sounds. fetchNews starts the request, and dispatchNews handles the response on the main
 * thread, re-posting itself there if it is called elsewhere. The listener batches are intersected
 * into one filter. The surviving messages are reduced to conversations assigned to the current
 * account or to one of its team inboxes, then grouped by conversation and passed to
 * MessageNotifier. Registration changes happen under a lock on the object itself.
 */
package app.chat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.notifications.MessageNotifier
import io.norveno.app.application.NorvenoApp
import io.norveno.app.http.ApiClient
import io.norveno.app.http.MessagesService
import io.norveno.app.models.AppBaseInfos
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import io.norveno.app.models.Session
import io.norveno.app.utils.MediaLoaderUtils

/**
 * The object is the listener list itself. Listeners are invoked in registration order.
 */
internal object MessageListeners : ArrayList<(Array<CpConversationMessage>) -> MessageBatch>(3) {

    fun fetchNews(timestamp: Long) {
        // Zero means no timestamp, so no request is made.
        if (timestamp != 0L) {
            ApiClient.getMessagesNews(timestamp)
        }
    }

    fun dispatchNews(data: MessagesService.MessagesNewsResponse) {
        // A response without messages is ignored.
        val dataMessages: Array<CpConversationMessage> = data.messages ?: return

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // If the app instance, session, current app or app id is missing, the response is
            // dropped silently.
            val ctx: NorvenoApp = NorvenoApp.getInstance() ?: return

            val session: Session                  = Session.current ?: return
            val currentApp: AppBaseInfos          = session.currentApp ?: return
            val appId: String                     = currentApp.appId ?: return
            val currentAccountId: Long            = Session.currentAccountId
            // With no listeners, the filter stays null and every response message is considered.
            // Otherwise each listener gets the same array. The first listener's batch is
            // intersected in place with each later one, so it becomes the result and is notifiable
            // if any listener's batch was.
            val dispatchFilter: MessageBatch?     = if (size == 0) {
                null
            }
            else {
                MessageListeners.asSequence().map {
                    it.invoke(dataMessages)
                }.reduce { x, y -> x.intersectWith(y) }
            }
            // An activity is chosen for an in-app sound only when the filter is notifiable and the
            // app is in the foreground. With no listeners, no in-app sound plays.
            val messageAlertActivity: Activity?   = session.currentActivity?.takeIf { it ->
                dispatchFilter?.isNotifiable() == true && session.activityLifecycleCallbacks.isInForeground()
            }

            if (messageAlertActivity != null) {
                MediaLoaderUtils.playNotificationSound(context = messageAlertActivity)
            }

            // This flag stops a second sound being played through the application context below.
            val soundPlayedInActivity: Boolean = messageAlertActivity != null

            (if (dispatchFilter == null) dataMessages.asSequence() else dispatchFilter.messages)
                ?.filter { cp -> cp.conversation?.let { conversation ->
                    if (conversation.assignerType.isAccount) {
                        // A conversation assigned to an account is kept only when that account is
                        // the current one. Messages without a conversation are dropped by the ==
                        // true check.
                        conversation.assignerId == currentAccountId
                    }
                    else {
                        // Otherwise the conversation is kept only while the app is in the
                        // foreground and a team inbox with the conversation's assigner id includes
                        // the current account.
                        session.activityLifecycleCallbacks.isInForeground() && session.inboxes?.toInboxesSequence()
                            ?.filter { it.assignerType.isTeam && it.id == conversation.assignerId }
                            ?.firstOrNull { inbox -> inbox.isOrContainsAccount(accountId = currentAccountId) } != null
                    }
                } == true }
                ?.groupBy { it.conversation!!.id }
                ?.forEach { (conversationId: Long, groupedMessages: List<CpConversationMessage>) ->

                    val anchorMessage: CpConversationMessage = groupedMessages.firstOrNull() ?: return@forEach

                    // This takes the latest assignment action by sentDate and keeps it only when
                    // its message assigns to the current account and isSelfAssignmentAction() is
                    // false.
                    val selfAssignmentMessage: CpConversationMessage? = groupedMessages.asSequence()
                        ?.filter { cp -> cp.message?.isAssignmentAction() == true }
                        ?.maxByOrNull { it.message!!.sentDate }
                        ?.takeIf {
                            it.message?.let { message ->
                                message.assignerType.isAccount
                                        && message.assignerId == currentAccountId
                                        && message.isSelfAssignmentAction() == false
                            } == true
                        }

                    // A conversation is notified when that assignment exists, its first message is
                    // a user message, or the notifier already holds it.
                    if (selfAssignmentMessage != null || anchorMessage.message?.isUserMessage() == true || MessageNotifier.hasConversation(conversationId = conversationId)) {
                        val conversation: Conversation = anchorMessage.conversation!!
                        // Entries without a message are left out of the notification list.
                        MessageNotifier.showMessages(context = ctx,
                                                     appId = appId,
                                                     appName = currentApp.name,
                                                     conversationTitle = session.resolveAssignerName(conversation.assignerType, conversation.assignerId),
                                                     assignerType = conversation.assignerType,
                                                     conversationId = conversationId,
                                                     messagesList = groupedMessages.mapNotNull { it.message?.let { message -> MessageNotifier.NotificationMessage(context = ctx, chatMessage = message) } })

                        // The sound here plays once for each qualifying conversation group, but
                        // only when no in-app sound already played for this response.
                        if (soundPlayedInActivity == false) {
                            if (selfAssignmentMessage != null) {
                                MediaLoaderUtils.playNotificationSound(context = ctx)
                            }
                            else if (anchorMessage.message?.isUserMessage() == true) {
                                MediaLoaderUtils.playNotificationSound(context = ctx)
                            }
                        }
                    }
                }
        }
        else {
            // The same response is re-dispatched on the main looper, where the branch above
            // handles it.
            Handler(Looper.getMainLooper()).post {
                MessageListeners.dispatchNews(data = data)
            }
        }
    }

    /**
     * Removes [replaced] (if any), registers [callback] and returns it.
     */
    fun replaceListener(callback: (Array<CpConversationMessage>) -> MessageBatch,
                    replaced: ((Array<CpConversationMessage>) -> MessageBatch)?): (Array<CpConversationMessage>) -> MessageBatch {
        // Removing and adding under one lock means other synchronized callers never see the list
        // with only one of the two changes applied.
        synchronized(MessageListeners) {
            MessageListeners.remove(replaced)
            MessageListeners.add(callback)
        }
        return callback
    }

    /**
     * Removes [callback] (if any) and always returns null, so the caller can clear its reference.
     */
    fun unregisterListener(callback: ((Array<CpConversationMessage>) -> MessageBatch)?): ((Array<CpConversationMessage>) -> MessageBatch)? {
        synchronized(MessageListeners) {
            MessageListeners.remove(callback)
        }
        return null
    }
}
