/*
 * Keeps an in-memory history of chat messages for each conversation and turns it into one grouped
 * Android notification per conversation. `showMessages` and `createExtender` are the entry points
 * that add messages. Both merge incoming `NotificationMessage` objects into a `MessageHistory`
 * stored in `messagesByConversation`, refresh the launcher badge, make sure the channel group and
 * channels exist on Android O and later, and then build the notification content from the whole
 * history. `dismissNotification` and `clearNotifications` drop stored histories and cancel the
 * matching notifications. Every read or write of the shared map takes a lock on the map itself,
 * and each history also locks on itself.
 */
package app.notifications

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.Spanned

import androidx.collection.LongSparseArray
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import io.norveno.app.R
import io.norveno.app.activity.NotificationInlineReceiverService
import io.norveno.app.activity.SettingsActivity
import io.norveno.app.activity.SplashActivity
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Inbox
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.ViewUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object is a single process-wide instance, so the stored histories last only as long as
 * the app process and are shared by every caller in it.
 */
@Suppress("unused")
internal object MessageNotifier {

    /**
     * Key = RemoteConversationId
     * */
    private val messagesByConversation = LongSparseArray<MessageNotifier.MessageHistory>(3)

    /**
     * Orders messages by `sentAt` from oldest to newest, which is the order in which they later
     * appear in the messaging style.
     */
    private class DateComparator<T: NotificationMessage> : Comparator<T> {

        override fun compare(o1: T, o2: T): Int =
                o1.sentAt.compareTo(o2.sentAt)
    }

    /**
     * One conversation's messages, kept without duplicate ids and sorted by send time after each
     * merge.
     */
    private class MessageHistory : ArrayList<NotificationMessage>(1) {

        fun mergeMessages(messagesList: List<NotificationMessage>): Unit = synchronized(this@MessageHistory) {
            // Existing entries come before incoming ones, and `distinctBy` keeps the first entry
            // for each id, so a message already stored wins over a new copy with the same id. For
            // example, stored [1@100, 2@300] merged with [2@300, 3@200] gives [1@100, 3@200,
            // 2@300].
            val newList = this@MessageHistory.asSequence().plus(messagesList.asSequence()).distinctBy { it.messageId }.sortedWith(MessageNotifier.DateComparator()).toList()
            // The list is cleared and refilled in place rather than replaced, so a reference
            // already held by `createExtender`'s extender sees the merged contents.
            this@MessageHistory.clear()
            this@MessageHistory.addAll(newList)
        }

        /**
         * Should be synchronized
         * */
        fun getLatestText(): CharSequence = synchronized(this@MessageHistory) {
                var latestNotification: MessageNotifier.NotificationMessage? = null
                for (notification: MessageNotifier.NotificationMessage in this) {
                    // The strict less-than means that when several messages share the newest
                    // `sentAt`, the first one in list order is kept.
                    if (latestNotification == null || latestNotification.sentAt < notification.sentAt) {
                        latestNotification = notification
                    }
                }
                // An empty history yields an empty string. Otherwise the result is the sender name
                // and the abstract joined by one space.
                if (latestNotification == null) {
                    ""
                } else {
                    "${latestNotification.senderName} ${latestNotification.abstractText}"
                }
        }

            /**
         * Should be synchronized
         * */
        fun buildMessagingStyle(username: String, conversationTitle: String): NotificationCompat.Style {
            // The style's own user is named with the string passed in (the localized "you"). Every
            // stored message carries its own sender `Person`.
            val messagingStyle = NotificationCompat.MessagingStyle(Person.Builder().setBot(false).setName(username).build())
            messagingStyle.setGroupConversation(true)
            messagingStyle.setConversationTitle(conversationTitle)
            synchronized(this@MessageHistory) {
                // Messages are added in stored order, which after `mergeMessages` is ascending by
                // `sentAt`.
                this.forEach {
                    messagingStyle.addMessage(it.abstractText, it.sentAt, it.person)
                }
            }
            return messagingStyle
        }
    }

    /**
     * One message as shown in a notification, built either from a loaded `ChatMessage` or from
     * JSON data.
     */
    internal class NotificationMessage {

        /**
         * Used by `mergeMessages` as the identity for removing duplicates.
         */
        val messageId: Long
        /**
         * Used for sorting, for picking the latest text, and as the message timestamp in the
         * style.
         */
        val sentAt: Long
        val abstractText: Spanned
        val person: androidx.core.app.Person
        val senderName: String

        /**
         * Here the sender's `Person` name comes from `getSenderNameForNotification` and can differ
         * from `senderName`, which uses `getSenderName`.
         */
        constructor(context: Context, chatMessage: ChatMessage) {
            this.messageId = chatMessage.conversationMessageId
            this.sentAt = chatMessage.sentDate
            abstractText = chatMessage.getAbstractForNotification(context)
            senderName = chatMessage.getSenderName(context)
            person = androidx.core.app.Person.Builder()
                    .setBot(false)
                    .setName(chatMessage.getSenderNameForNotification(context))
                    .build()
        }
        /**
         * Throws `JSONException` when any of the keys `conversation_message_id`, `sent_at`,
         * `abstract` or `username` is missing or has the wrong type. The `abstract` value is
         * parsed as HTML into styled text.
         */
        @Throws(JSONException::class)
        constructor(jsonData: JSONObject) {
            this.messageId = jsonData.getLong("conversation_message_id")
            this.sentAt = jsonData.getLong("sent_at")
            this.abstractText = ViewUtils.fromHtml(jsonData.getString("abstract"))
            // In the JSON form the same `username` value serves as both `senderName` and the
            // `Person` name.
            this.senderName = jsonData.getString("username")
            this.person = androidx.core.app.Person.Builder()
                    .setBot(false)
                    .setName(jsonData.getString("username"))
                    .build()
        }
    }

    /**
     * Posts or replaces the notification for one conversation. Any title decoration has already
     * been applied by `showMessages`.
     */
    private fun showNotification(context: Context, appId: String, conversationTitle: String, conversationId: Long, messages: List<MessageNotifier.NotificationMessage>) {

        // With no messages the call ends before touching the map, so no empty history is created
        // for the conversation.
        if (messages.isEmpty()) return

            // The lookup, insert-if-absent, merge and badge update all run under the map lock, so
            // concurrent callers for the same id share one history.
            val messageHistory: MessageNotifier.MessageHistory = synchronized(MessageNotifier.messagesByConversation) {
                val history = MessageNotifier.messagesByConversation.get(conversationId) ?:
                MessageNotifier.MessageHistory().also { MessageNotifier.messagesByConversation.put(conversationId, it) }
                history.mergeMessages(messages)
                MessageNotifier.updateBadgeCount(context)
                history
            }

            // If the system service is unavailable, the messages stay merged and counted in the
            // badge, but nothing is posted.
            val notificationService: NotificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
            // The group and channels are created on every call. Creating a channel that already
            // exists does not change its sound, so the sound choice is expressed by picking one of
            // the two channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (group: MessageNotifier.MessageChannelGroup in MessageNotifier.MessageChannelGroup.values()) {
                    group.createChannelGroup(notificationService)
                }
                for (channel: MessageNotifier.MessageChannel in MessageNotifier.MessageChannel.values()) {
                    channel.createChannel(notificationService)
                }
            }
            val sound = SettingsActivity.isSoundEnabled(context)
            // `toInt` keeps only the low 32 bits of the conversation id. The result serves as both
            // the notification id and the request code for the pending intents.
            val notificationId: Int = conversationId.toInt()
            // The current sound setting selects between the two channel ids at posting time.
            val channel = if (sound) MessageNotifier.MessageChannel.SOUND else MessageNotifier.MessageChannel.NO_SOUND
            val builder =
                    NotificationCompat.Builder(context, channel.channelId)
                            .setSmallIcon(R.drawable.logo_norveno_white)
                            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.logo_norveno_blue))
                            .setContentTitle(conversationTitle)
                            .setContentText(messageHistory.getLatestText())
                            .setGroup("msg")
                            .setStyle(
                                    messageHistory.buildMessagingStyle(
                                            context.getString(R.string.you),
                                            conversationTitle
                                    )
                            )
                            .setColor(ContextCompat.getColor(context, R.color.malibu))
                            .setAutoCancel(true)
                            .setDeleteIntent(
                                    PendingIntent.getService(
                                            context,
                                            notificationId,
                                            NotificationInlineReceiverService.factory.createIntent(context, conversationId),
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    )
                            )
                            .setSound(if (sound) MediaLoaderUtils.getSoundUri() else null)
                            .setContentIntent(
                                    PendingIntent.getActivity(
                                            context,
                                            notificationId,
                                            DeepLink.DeepLinkConversation.toIntent(
                                                    appId,
                                                    conversationId,
                                                    Intent(context, SplashActivity::class.java)
                                            ),
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    )
                            )

            // Posting again with the same id replaces the conversation's earlier notification with
            // one built from the full merged history.
            notificationService.notify(notificationId, builder.build())
    }

        /**
         * Callers invoke this while holding the map lock. The badge shows the total number of
         * stored messages across all conversations; for example, histories of 2 and 3 messages
         * give a badge of 5.
         */
        private fun updateBadgeCount(context: Context) {
            val totalMessageCount: Int = (0 until MessageNotifier.messagesByConversation.size())
                                                            .map { MessageNotifier.messagesByConversation.valueAt(it).size }
                                                            .sum()
            com.onesignal.shortcutbadger.ShortcutBadger.applyCount(context, totalMessageCount)
        }

    /**
     * Falls back to the localized chat string when no title is given. The app name is appended
     * only when a real title exists, an app name is given, and the assigner type is a team. For
     * example, "Support" with "Shop" becomes "Support (Shop)".
     */
    internal fun showMessages(context: Context, appId: String, conversationTitle: String?, appName: String?, assignerType: Inbox.AssignerType, conversationId: Long, messagesList: List<MessageNotifier.NotificationMessage>) {
        var newTitle: String = conversationTitle ?: context.getString(R.string.chat)
        if (conversationTitle != null && appName != null && assignerType.isTeam) {
            newTitle = "$newTitle ($appName)"
        }
        MessageNotifier.showNotification(context, appId, newTitle, conversationId, messagesList)
    }

    /**
     * Empties every history and resets the badge to 0, then cancels all notifications of this app
     * through the system manager.
     */
    internal fun clearNotifications(context: Context) {
        synchronized(MessageNotifier.messagesByConversation) {
            MessageNotifier.messagesByConversation.clear()
            MessageNotifier.updateBadgeCount(context)
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }

    /**
     * Removes only this conversation's history, recounts the badge, and cancels the notification
     * whose id is the same truncated value used when posting.
     */
    internal fun dismissNotification(context: Context, conversationId: Long) {
        synchronized(MessageNotifier.messagesByConversation) {
            MessageNotifier.messagesByConversation.remove(conversationId)
            MessageNotifier.updateBadgeCount(context)
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(conversationId.toInt())
    }

    /**
     * True while a history exists for the id, that is, after a merge and before it is dismissed or
     * cleared.
     */
    internal fun hasConversation(conversationId: Long): Boolean = synchronized(MessageNotifier.messagesByConversation) {
        MessageNotifier.messagesByConversation.get(conversationId, null) != null
    }

    /**
     * Like `showNotification`, but it leaves posting to the caller by returning an extender that
     * fills in a builder.
     */
    internal fun createExtender(
            context: Context,
            appId: String,
            conversationId: Long,
            conversationTitle: String,
            messagesList: List<MessageNotifier.NotificationMessage>): NotificationCompat.Extender {
        // Unlike `showNotification`, an empty list still creates and stores an empty history for
        // the id.
        val messageHistory: MessageNotifier.MessageHistory = synchronized(MessageNotifier.messagesByConversation) {
            val history = MessageNotifier.messagesByConversation.get(conversationId) ?:
            MessageNotifier.MessageHistory().also { MessageNotifier.messagesByConversation.put(conversationId, it) }
            history.mergeMessages(messagesList)
            MessageNotifier.updateBadgeCount(context)
            history
        }

        // A missing notification manager only skips channel creation here; the extender is still
        // returned.
        val notificationService: NotificationManager? = ContextCompat.getSystemService(context, NotificationManager::class.java)
        if (notificationService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (group: MessageNotifier.MessageChannelGroup in MessageNotifier.MessageChannelGroup.values()) {
                group.createChannelGroup(notificationService)
            }
            for (channel: MessageNotifier.MessageChannel in MessageNotifier.MessageChannel.values()) {
                channel.createChannel(notificationService)
            }
        }
        // The sound setting is read once, when the extender is created, not when `extend` runs.
        val sound = SettingsActivity.isSoundEnabled(context)
        return object: NotificationCompat.Extender {
            // Latest text and style are read from the shared history at the time `extend` is
            // called, so messages merged in between are included.
            override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder {
                val channel = if (sound) MessageNotifier.MessageChannel.SOUND else MessageNotifier.MessageChannel.NO_SOUND
                return builder
                        .setChannelId(channel.channelId)
                        .setSmallIcon(R.drawable.logo_norveno_white)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.logo_norveno_blue))
                        .setContentTitle(conversationTitle)
                        .setContentText(messageHistory.getLatestText())
                        .setGroup("msg")
                        .setStyle(
                                messageHistory.buildMessagingStyle(
                                        context.getString(R.string.you),
                                        conversationTitle
                                )
                        )
                        .setColor(ContextCompat.getColor(context, R.color.malibu))
                        .setAutoCancel(true)
                        .setDeleteIntent(
                                PendingIntent.getService(
                                        context,
                                        conversationId.toInt(),
                                        NotificationInlineReceiverService.factory.createIntent(context, conversationId),
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                )
                        )
                        .setSound(if (sound) MediaLoaderUtils.getSoundUri() else null)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        conversationId.toInt(),
                                        DeepLink.DeepLinkConversation.toIntent(
                                                appId,
                                                conversationId,
                                                Intent(context, SplashActivity::class.java)
                                        ),
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                )
                        )
            }
        }
    }

    /**
     * A single group named "Messages" to which both message channels belong.
     */
    @Suppress("unused")
    internal enum class MessageChannelGroup(val groupId: String, private val groupName: String) {
        MESSAGES("Messages", "Messages");
        /**
         * Only valid on API 26 and later; callers check the SDK level before invoking it.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun createChannelGroup(notificationManager: NotificationManager) =
                notificationManager.createNotificationChannelGroup(NotificationChannelGroup(this.groupId, this.groupName))
    }


    /**
     * Two channels that differ in sound, one of which each notification is assigned to according
     * to the sound setting.
     */
    @Suppress("unused")
    internal enum class MessageChannel(val channelId: String, private val channelName: String, private val sound: Uri?, private val group: MessageChannelGroup) {
        /**
         * The sound URI is read once, when the enum is first initialized.
         */
        SOUND(
                channelId = "messages_sounds_enabled",
                channelName = "Messages - enabled sounds",
                sound = MediaLoaderUtils.getSoundUri(),
                group = MessageChannelGroup.MESSAGES
        ),
        NO_SOUND(
                channelId = "messages",
                channelName =  "Messages",
                sound = null,
                group = MessageChannelGroup.MESSAGES
        );

        /**
         * Builds a default-importance channel in the `MESSAGES` group, sets its sound with
         * notification-usage audio attributes, and registers it.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun createChannel(notificationManager: NotificationManager): Unit = NotificationChannel(this.channelId, this.channelName, NotificationManager.IMPORTANCE_DEFAULT)
                .apply {
                    this.group = this@MessageChannel.group.groupId
                }.let { notificationChannel: NotificationChannel ->
                    this.sound.also {
                        // For `NO_SOUND` the URI is null, which registers the channel without a
                        // sound.
                        notificationChannel.setSound(it, AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                    }
                    notificationManager.createNotificationChannel(notificationChannel)
                }
    }
}
