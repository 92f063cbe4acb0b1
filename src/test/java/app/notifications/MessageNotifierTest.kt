/*
 * Tests how server events become system notifications. Agent messages, visitor messages and
 * assignments are produced through the server while the app holds its socket connection. The
 * notification manager's shadow and MessageNotifier.hasConversation show what was posted, keyed by
 * conversation id. The first test checks that an open chat takes its own message without a
 * notification, then follows a posted notification's tap and delete intents. The second checks
 * which events notify at all, and the third calls showMessages directly to check that the sound
 * preference picks the channel.
 */
package app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ACME
import app.chat.chatFragment
import app.chat.conversationOf
import io.norveno.app.activity.ChatActivity
import app.conversation.list.ConversationViewHolder
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.MainActivity
import io.norveno.app.activity.NotificationInlineReceiverService
import io.norveno.app.activity.SplashActivity
import io.norveno.app.await
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Ws
import io.norveno.app.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotifierTest {
    @get:Rule val stub = StubServerRule()
    /**
     * These getters read the rule's server and a fresh shadow on each use, so the current instance
     * is always the one read.
     */
    private val server get() = stub.server
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The same forced layout into 1080 by 4000 attaches the rows, so their holders can be read.
     */
    private fun MainActivity.listIds(): List<Long> = findViewById<RecyclerView>(R.id.fragment_conversations__list).run {
        measure(0, 0); layout(0, 0, 1080, 4000)
        (0 until childCount).mapNotNull { (getChildViewHolder(getChildAt(it)) as? ConversationViewHolder)?.conversation?.id }
    }

    private fun signInWithTwoConversations(): MainActivity {
        // The assignment is made before sign-in, so the first load already shows both
        // conversations.
        server.agentAssign(ACME, 2, 1002, 0, 1) // Bruno gives 1002 to Alice before she signs in: her inbox holds 1001 and 1002
        val main = signIn(server, "alice@acme.test", "alice-pass", ACME)
        // Waits for both the socket connection and the two rows, so that later server events
        // arrive live.
        await { Ws.isConnectedForAppId(ACME) && main.listIds().size == 2 }
        return main
    }

    @Test
    fun visitorMessageReachesOpenChatListAndNotification() {
        val main = signInWithTwoConversations()
        val bottom = main.listIds().last()
        // launchChat only records an intent under Robolectric. The next line builds the activity
        // from that intent, and the kept controller lets the test close the chat later.
        ChatActivity.launchChat(main, conversationOf(server, bottom), false)
        val chatController = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val chat = chatController.get()
        // The visitor's user id comes from the server's record of the conversation and is then
        // used to send a message as that visitor.
        val userId = server.conversation(ACME, bottom)["user_id"].asLong

        server.visitorMessage(ACME, userId, "Four, actually")
        await { chat.chatFragment.adapter.messages.any { it.content == "Four, actually" } }
        // The conversation with the newest message moves to the top of the list.
        await { main.listIds().first() == bottom }
        // (1002's assignment, made in the same second as the sign-in, may be notified by the first catch-up)
        assertNull(notifications.getNotification(bottom.toInt()))

        // with the chat closed, the next visitor message posts a notification
        chatController.pause().stop().destroy()
        server.visitorMessage(ACME, userId, "Hello?")
        await { notifications.getNotification(bottom.toInt()) != null }
        val posted: Notification = notifications.getNotification(bottom.toInt())
        assertTrue(MessageNotifier.hasConversation(bottom))

        // a tap opens SplashActivity with the conversation's deep link
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // The deep link is parsed back from the tap intent, and consumeConversationId yields the
        // conversation it points to.
        val link = DeepLink.fromIntent(tap) as DeepLink.DeepLinkConversation
        assertEquals(ACME to bottom, link.appId to link.consumeConversationId())

        // swiping it away drops its history
        val swipe = shadowOf(posted.deleteIntent).savedIntent
        // The delete intent is delivered to the service as a start command, as the system would do
        // when the user swipes the notification away.
        Robolectric.buildService(NotificationInlineReceiverService::class.java, swipe).create().startCommand(0, 1)
        assertFalse(MessageNotifier.hasConversation(bottom))
        assertNull(notifications.getNotification(bottom.toInt()))
    }

    @Test
    fun notifiesOnlyVisitorMessagesAndAssignmentsToMeInMyConversations() {
        // Starts from no notifications, so the final count of 2 counts only this test's
        // notifications.
        MessageNotifier.clearNotifications(app)
        signIn(server, "alice@acme.test", "alice-pass", ACME)
        await { Ws.isConnectedForAppId(ACME) }
        server.agentMessage(ACME, 2, 1001, "Bruno here", false) // another agent writes in my conversation
        server.visitorMessage(ACME, 102, "Please?") // a visitor writes in an unassigned one
        server.agentAssign(ACME, 2, 1003, 0, 2) // Bruno takes 1003 himself
        server.agentAssign(ACME, 2, 1002, 0, 1) // Bruno assigns 1002 to me
        // Only the assignment to the signed-in agent notifies; the other agent's message, the
        // unassigned visitor message and the other agent's self-assignment do not.
        await { MessageNotifier.hasConversation(1002) }
        assertFalse(MessageNotifier.hasConversation(1001) || MessageNotifier.hasConversation(1003))
        server.visitorMessage(ACME, 101, "Three more, please!") // the visitor writes in mine
        await { MessageNotifier.hasConversation(1001) }
        // There are two notifications, one per conversation: 1002 and 1001.
        assertEquals(2, notifications.size())
    }

    @Test
    fun soundFollowsThePreference() {
        // A minimal message JSON is enough for showMessages, so no server round trip is needed.
        val message = MessageNotifier.NotificationMessage(JSONObject().put("conversation_message_id", 1).put("sent_at", 1700000000)
            .put("abstract", "hi").put("username", "Victor"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the next showMessages call already sees the preference.
        prefs.edit().putBoolean("prefs__sounds_enabled", false).commit()
        MessageNotifier.showMessages(app, ACME, "Victor", null, io.norveno.app.models.Inbox.AssignerType.ACCOUNT, 7L, listOf(message))
        // With sounds off the notification goes to the "messages" channel, whose sound is null.
        // With sounds on a different channel is used, because an Android channel's sound cannot be
        // changed once the channel exists.
        assertEquals("messages", notifications.getNotification(7).channelId)
        assertNull(notifications.getNotification(7).sound)
        assertNull((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("messages").sound)
        prefs.edit().putBoolean("prefs__sounds_enabled", true).commit()
        MessageNotifier.showMessages(app, ACME, "Victor", null, io.norveno.app.models.Inbox.AssignerType.ACCOUNT, 8L, listOf(message))
        assertEquals("messages_sounds_enabled", notifications.getNotification(8).channelId)
        // Clears what this test posted so that later tests start empty.
        MessageNotifier.clearNotifications(app)
    }
}
