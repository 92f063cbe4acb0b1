/*
 * Checks the socket layer Ws against the server held by the rule: it follows the session, the
 * app's foreground state and the network, it queues emits made while offline, and it carries
 * realtime events into the open chat and the conversation list. Tests sign in, wait for Ws to
 * report a connection for the app, then trigger changes on the server and await their effect on
 * the UI. row and typingShown force a layout of the RecyclerViews so their view holders exist, and
 * look them up by conversation id or adapter position.
 */
package io.norveno.app.models

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ACME
import app.chat.chatFragment
import app.chat.messageList
import app.chat.openChat
import app.conversation.list.ConversationViewHolder
import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.MainActivity
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.signIn
import io.norveno.app.signInController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WsTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun socketFollowsSessionForegroundAndNetwork() {
        // The controller is kept so the test can drive the activity's lifecycle later, not just
        // read its state.
        val controller = signInController(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        val main = controller.get()
        await { Ws.isConnectedForAppId("acme0001") }

        // background: the last activity stops and the socket closes
        controller.pause().stop()
        await { Ws.ws!!.socket!!.connected() == false } // (socket.io closes it on its own thread)
        // One unassigned conversation before the server adds another while the socket is down.
        assertEquals(1, Session.inboxes!!.unassigned)
        stub.server.visitorMessage("acme0001", 103, "Anyone there?") // a new unassigned conversation meanwhile

        // back in front: connects again and catches up with the inboxes
        controller.start().resume()
        // The count reaching 2 shows that reconnecting also reloads the inboxes rather than only
        // reopening the socket.
        await { Ws.isConnectedForAppId("acme0001") && Session.inboxes!!.unassigned == 2 }

        // the network drops, then comes back: the registered callback reconnects
        Ws.ws!!.socket!!.disconnect()
        await { !Ws.isConnectedForAppId("acme0001") }
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every callback registered with the ConnectivityManager, as the
        // system would when a network returns.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        await { Ws.isConnectedForAppId("acme0001") }
    }

    @Test
    fun emitsMadeOfflineAreAllSentAfterConnect() {
        signIn(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        await { Ws.isConnectedForAppId("acme0001") }
        Ws.ws!!.socket!!.disconnect()
        await { !Ws.isConnectedForAppId("acme0001") }
        // three emits while the socket is down: each is queued (the first starts a reconnect), none is lost
        Ws.sendSubscribePresence(longArrayOf(901), false)
        Ws.sendUnSubscribePresence(longArrayOf(902))
        Ws.sendSubscribePresence(longArrayOf(903), false)
        // Both subscribe emits must arrive, so the count of payloads naming 901 or 903 must reach
        // 2.
        await { stub.server.received("subscribe-presence").count { it.contains("901") || it.contains("903") } == 2 }
        await { stub.server.received("unsubscribe-presence").any { it.contains("902") } }
    }

    /**
     * With no real window the RecyclerView lays out nothing, so it is measured and laid out at a
     * fixed 1080 × 4000 first; the result is the holder bound to the conversation, or null when no
     * bound row shows it.
     */
    private fun MainActivity.row(conversationId: Long): ConversationViewHolder? = findViewById<RecyclerView>(R.id.fragment_conversations__list).run {
        measure(0, 0); layout(0, 0, 1080, 4000)
        (0 until childCount).map { getChildViewHolder(getChildAt(it)) }.filterIsInstance<ConversationViewHolder>().firstOrNull { it.conversation?.id == conversationId }
    }
    private fun ConversationViewHolder.text(id: Int) = itemView.findViewById<TextView>(id).text.toString()
    /**
     * The online dot is the name TextView's left compound drawable, so its presence alone marks
     * the contact online.
     */
    private fun ConversationViewHolder.onlineDot() = itemView.findViewById<TextView>(R.id.name).compoundDrawables[0] != null
    /** The typing row of the chat: 0 the visitor's, 1 the other agent's. */
    private fun ChatActivity.typingShown(position: Int): Boolean = messageList.run {
        // The same forced layout as in row, so the typing holder at that position can be found.
        measure(0, 0); layout(0, 0, 1080, 4000)
        findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.li_chat_message_typing__root)?.visibility == View.VISIBLE
    }

    @Test
    fun typingSeenPresenceAndRenameReachChatAndList() {
        val server = stub.server
        val main = signIn(server, "alice@acme.test", "alice-pass", paidApp = ACME)
        // The row must exist before openChat, since the chat is opened from the list.
        await { Ws.isConnectedForAppId(ACME) && main.row(1001) != null }
        val chat = openChat(main, server, 1001)

        server.agentTyping(ACME, 2, 1001, true, false)
        // One typing event has to reach both the chat's typing row and the list row's preview
        // text.
        await { chat.typingShown(1) && main.row(1001)!!.text(R.id.text) == "Bruno Costa is typing…" }
        server.agentTyping(ACME, 2, 1001, false, false)
        // Typing ending hides the row and takes the typing preview off the list.
        await { !chat.typingShown(1) && main.row(1001)!!.text(R.id.text) != "Bruno Costa is typing…" }
        server.visitorTyping(ACME, 1001, true, "Actually f")
        await { chat.typingShown(0) && main.row(1001)!!.text(R.id.text) == "Victor Lemaire is typing…" }

        // the visitor reads: the agents' messages up to the last one are seen in the chat
        server.visitorSeen(ACME, 1001)
        // A non-zero seenDate on the last agent message shows the visitor's seen event was
        // applied.
        await { chat.chatFragment.adapter.messages.first { it.conversationMessageId == 5003L }.seenDate != 0L }

        // presence: Victor goes offline and comes back
        val onlineStatus = chat.chatFragment.requireView().findViewById<View>(R.id.toolbar_user_onlinestatus)
        // The visitor starts online, shown both by the toolbar status and by the dot in the list.
        await { onlineStatus.visibility == View.VISIBLE && main.row(1001)!!.onlineDot() }
        server.setOnline(ACME, 101, false)
        await { onlineStatus.visibility == View.GONE && !main.row(1001)!!.onlineDot() }
        server.setOnline(ACME, 101, true)
        await { onlineStatus.visibility == View.VISIBLE && main.row(1001)!!.onlineDot() }

        // the visitor renames himself
        server.emit(ACME, "attribute:set", """{"user_id":101,"changed_by_user":true,"attribute_name":"name","attribute_value":"Vic L.",
            "attribute_cast":0,"user_data":{"data":{"name":"Vic L."}}}""")
        // The attribute:set payload must rename the visitor in the chat toolbar and in the list
        // row.
        await { chat.findViewById<TextView>(R.id.toolbar_user_name).text.toString() == "Vic L." && main.row(1001)!!.text(R.id.name) == "Vic L." }
    }
}
