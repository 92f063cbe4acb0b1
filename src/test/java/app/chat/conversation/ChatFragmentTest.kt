/*
 * End-to-end Robolectric tests of the chat screen: a signed-in agent opens conversations on the
 * stub server, and each test checks both the screen and what the server stored. Helpers type and
 * press the shared send button, find a message's row from its adapter index, look for a shown
 * snackbar, and feed fake picked files to the fragment. Waits poll until the app catches up, since
 * sends, loads and socket events finish asynchronously.
 */
package app.chat.conversation

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.chat.ACME
import app.chat.chatFragment
import app.chat.messageList
import app.chat.openChat
import com.google.gson.JsonObject
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.FullScreenImageActivity
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.await
import io.norveno.app.models.EmailUser
import io.norveno.app.models.Inbox
import io.norveno.app.models.Ws
import io.norveno.app.signIn
import io.norveno.app.utils.MediaLoaderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    @get:Rule val stub = StubServerRule()
    private val server get() = stub.server

    /**
     * The server's stored messages, read here with the last entry as the newest.
     */
    private fun messages(conversationId: Long): List<JsonObject> = server.messages(ACME, conversationId).map { it.asJsonObject }
    private fun seenDate(conversationId: Long, messageId: Long): Long =
            messages(conversationId).first { it["conversation_message_id"].asLong == messageId }["seen_date"].asLong
    private fun isOpen(conversationId: Long) = server.conversation(ACME, conversationId)["is_open"].asInt == 1

    private fun open(conversationId: Long) = openChat(signIn(server, "alice@acme.test", "alice-pass", ACME), server, conversationId)

    /**
     * The same button sends, or opens the canned list when there is nothing to send, as the end of
     * the second test shows.
     */
    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.input_et).setText(text)
        findViewById<View>(R.id.input_canned_send).performClick()
    }

    /**
     * Adapter rows begin with the two typing rows, so a message's row is its index plus 2; this
     * holds only while no other row sits ahead of the messages. The list is scrolled first because
     * a view holder exists only for laid-out positions.
     */
    private fun ChatActivity.row(message: Any): View {
        val position = chatFragment.adapter.messages.indexOf(message) + 2
        messageList.scrollToPosition(position)
        await { messageList.findViewHolderForAdapterPosition(position) != null }
        return messageList.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Searches the decor view depth-first for the first shown snackbar text; returns null when
     * none is on screen.
     */
    private fun snackbarText(activity: Activity): String? {
        val id = com.google.android.material.R.id.snackbar_text
        fun find(v: View): TextView? = if (v.id == id && v.isShown) v as TextView
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.text?.toString()
    }

    /**
     * Makes a file of exactly the given size with setLength and no written content, then hands its
     * Uri to the fragment as an OK result for request code 1000.
     */
    private fun ChatActivity.pick(name: String, size: Long): Uri {
        val file = File(cacheDir, name)
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        val uri = Uri.fromFile(file)
        chatFragment.onActivityResult(1000, Activity.RESULT_OK, Intent().setData(uri))
        return uri
    }

    @Test
    fun openingShowsHeaderPagesOlderMessagesAndMarksTheVisitorSeen() {
        // 14 newer agent replies: 18 messages in all, so the first page (15) leaves 3 older ones
        repeat(14) { server.agentMessage(ACME, 2, 1001, "reply $it", false) }
        val chat = open(1001)
        val adapter = chat.chatFragment.adapter

        assertEquals("Victor Lemaire", chat.findViewById<TextView>(R.id.toolbar_user_name).text.toString())
        // There are 18 messages at 15 per page, so the first page holds the 15 newest.
        assertEquals(15, adapter.messages.size)
        // the newest unseen visitor message (5004) is marked seen on the server
        await { seenDate(1001, 5004) != 0L }

        // scrolling up to the oldest row loads the older page
        chat.messageList.scrollToPosition(adapter.itemCount - 1)
        await { adapter.messages.size == 18 }
        // Reaching the oldest row loads the remaining 3 (15 + 3 = 18). Messages are held newest
        // first, so the last one is the oldest.
        assertEquals(5001L, adapter.messages.last().conversationMessageId)
    }

    @Test
    fun sendsReplyAndNoteRetriesAFailedSendAndIgnoresEmptyText() {
        val chat = open(1001)
        val adapter = chat.chatFragment.adapter

        chat.send("Three seats added.")
        // The new message goes to the front of the adapter at once; the test keeps this object and
        // waits for its id to change.
        val reply = adapter.messages.first()
        assertEquals(-1L, reply.conversationMessageId) // shown at once, as sending
        await { reply.conversationMessageId != -1L }
        // The note tab makes the next send a note, so the server stores is_note 1 for it and 0 for
        // the reply.
        chat.findViewById<View>(R.id.input_tab_note).performClick()
        chat.send("Upsold 3 seats.")
        await { adapter.messages.first().conversationMessageId != -1L }
        assertEquals(listOf("Three seats added." to 0, "Upsold 3 seats." to 1),
                messages(1001).takeLast(2).map { it["content"].asString to it["is_note"].asInt })
        assertEquals(View.GONE, chat.row(reply).findViewById<View>(R.id.li_chat__message_progress).visibility)
        assertEquals(View.GONE, chat.row(reply).findViewById<View>(R.id.li_chat__message_error).visibility)

        // the network is down: the send fails and the row offers a retry; a tap resends it
        val apiUrl = System.getProperty("norveno.api.url")
        // Port 1 on loopback refuses connections, so sends fail while the property points there.
        System.setProperty("norveno.api.url", "http://127.0.0.1:1/v1/")
        // The test switches back to the message tab, so the failed message is sent as a reply.
        chat.findViewById<View>(R.id.input_tab_message).performClick()
        chat.send("Anything else?")
        val failed = adapter.messages.first()
        // A failed send keeps a retry request on the message instead of getting a server id.
        await { failed.sendingErrorRequestRetry != null }
        assertEquals(View.VISIBLE, chat.row(failed).findViewById<View>(R.id.li_chat__message_error).visibility)
        assertEquals(chat.getString(R.string.chat__not_sent_tap_to_retry), chat.row(failed).findViewById<TextView>(R.id.li_chat__deliver_info).text.toString())
        System.setProperty("norveno.api.url", apiUrl)
        // With the working URL restored, a tap on the row resends the same message object.
        chat.row(failed).performClick()
        await { failed.conversationMessageId != -1L }
        assertEquals("Anything else?", messages(1001).last()["content"].asString)

        // only spaces and no attachment: nothing is sent
        val count = messages(1001).size
        // Text that is blank after trimming, with no attachment, is not sent.
        chat.send("   ")
        await { chat.supportFragmentManager.findFragmentByTag("CannedDialog") != null } // the button offers canned replies instead
        assertEquals(count, messages(1001).size)
        // No sending row was added either, so the retried message is still the newest.
        assertEquals(failed, adapter.messages.first())
    }

    @Test
    fun firstMessageToAVisitorStartsANewConversation() {
        val main = signIn(server, "alice@acme.test", "alice-pass", ACME)
        // A visitor with no conversation, built from JSON through the app's Gson.
        val nadia = MediaLoaderUtils.gson.fromJson("""{"user_id":"102","name":"Nadia Kurz","email":"nadia@kurz.test"}""", EmailUser::class.java)
        ChatActivity.launchNewConversation(main, nadia, false)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Nadia Kurz", chat.findViewById<TextView>(R.id.toolbar_user_name).text.toString())

        chat.send("Your trial is extended by a week.")
        // The fragment has no conversation until the first send creates one on the server.
        await { chat.chatFragment.conversation != null }
        val created = chat.chatFragment.conversation!!.id
        assertTrue(created > 1003)
        assertEquals(102L, server.conversation(ACME, created)["user_id"].asLong)
        // The second send goes into the conversation the first one created, not into a new one.
        chat.send("Anything else?")
        await { chat.chatFragment.adapter.messages.first().conversationMessageId != -1L }
        assertEquals(listOf("Your trial is extended by a week.", "Anything else?"), messages(created).map { it["content"].asString })
    }

    @Test
    fun attachmentsAreLimitedAndCanBeRemovedBeforeSending() {
        val chat = open(1001)
        val attached = chat.findViewById<LinearLayout>(R.id.input_attachments)
        val send = chat.findViewById<View>(R.id.input_canned_send)

        val notes = chat.pick("notes.txt", 11)
        assertEquals(1, attached.childCount)
        assertTrue(send.isSelected) // an attachment alone can be sent
        // Picking the same Uri again is refused with a snackbar.
        chat.chatFragment.onActivityResult(1000, Activity.RESULT_OK, Intent().setData(notes))
        await { snackbarText(chat) != null }
        assertEquals(chat.getString(R.string.attachments__attachments_already_attached_error), snackbarText(chat))
        chat.pick("big.bin", 5_000_001)
        chat.pick("limit.bin", 5_000_000)
        // A file of 5,000,001 bytes is refused and one of 5,000,000 is accepted, so the limit
        // includes 5,000,000; the two chips are notes.txt and limit.bin.
        assertEquals(2, attached.childCount)

        // the picker opens below 10 files, not at 10
        while (shadowOf(chat).nextStartedActivityForResult != null) Unit
        chat.findViewById<View>(R.id.input_attach).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).nextStartedActivityForResult.intent.action)
        (3..10).forEach { chat.pick("f$it.txt", 1) }
        assertEquals(10, attached.childCount)
        chat.findViewById<View>(R.id.input_attach).performClick()
        assertNull(shadowOf(chat).nextStartedActivityForResult)

        // tapping an attachment removes it; the message goes with the one left
        while (attached.childCount > 1) attached.getChildAt(attached.childCount - 1).performClick()
        assertEquals(1, chat.chatFragment.attachments.size)
        // Empty text with an attachment is still sent.
        chat.send("")
        await { chat.chatFragment.adapter.messages.first().conversationMessageId != -1L }
        val sent = messages(1001).last()["attachments"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("notes.txt"), sent.map { it["file_name"].asString })
        // The file's bytes travel base64-encoded in the message's attachment.
        assertEquals("AAAAAAAAAAAAAAA=", sent[0]["base64"].asString.trim())
        assertEquals(0, attached.childCount)
    }

    @Test
    fun menuMarksDoneSendsBackToInboxAndAssigns() {
        val main = signIn(server, "alice@acme.test", "alice-pass", ACME)
        fun menu(chat: ChatActivity) = chat.findViewById<Toolbar>(R.id.toolbar).menu

        val open = openChat(main, server, 1001)
        // An open conversation offers mark-as-done but not back-to-inbox.
        assertFalse(menu(open).findItem(R.id.menu_action_back_to_inbox).isVisible)
        menu(open).performIdentifierAction(R.id.menu_action_mark_as_done, 0)
        await { open.isFinishing }
        // Marking done closes the screen and sets is_open to 0 on the server.
        assertFalse(isOpen(1001))

        val closed = openChat(main, server, 1003)
        assertFalse(menu(closed).findItem(R.id.menu_action_mark_as_done).isVisible)
        menu(closed).performIdentifierAction(R.id.menu_action_back_to_inbox, 0)
        await { closed.isFinishing }
        assertTrue(isOpen(1003))

        val unassigned = openChat(main, server, 1002)
        val assignTo = menu(unassigned).findItem(R.id.menu_action_assign_to).subMenu!!
        // Assign-to items carry the assigner type as group id and the target's id as item id; 50
        // is the team picked here.
        val sales = (0 until assignTo.size()).map { assignTo.getItem(it) }
                .first { it.groupId == Inbox.AssignerType.TEAM.toInt && it.itemId == 50 }
        assignTo.performIdentifierAction(sales.itemId, 0)
        await { unassigned.isFinishing }
        val assigned = server.conversation(ACME, 1002)
        // The server records the assignment as type 1 with id 50.
        assertEquals(1 to 50L, assigned["assigner_type"].asInt to assigned["assigner_id"].asLong)
    }

    @Test
    fun tappingAnImageOpensItFullScreenAndItsMenuDownloadsIt() {
        server.markPaid(ACME)
        // The image is served from the stub server's files path, next to its API path.
        val imageUrl = server.apiUrl().replace("/v1/", "/files/screen.png")
        // A second agent posts a message with the image before the chat opens, so it is the newest
        // message.
        server.call("messages/add", server.login("bruno@acme.test", "bruno-pass"),
                """{"app_id":"$ACME","conversation_id":1001,"content":"Here it is","attachments":[{"file_name":"screen.png","mime_type":"image/png","url":"$imageUrl"}]}""")
        val chat = open(1001)
        val image = chat.row(chat.chatFragment.adapter.messages.first()).findViewById<LinearLayout>(R.id.li_chat__message_attachments_layout)
        // Tapping the first attachment view starts the full-screen viewer, with the image URL as
        // an extra.
        image.getChildAt(0).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, started.component!!.className)
        assertEquals(imageUrl, started.getStringExtra("EXTRA_IMAGE_SOURCE"))

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED) // storage is there
        // With storage mounted and write permission granted, the download item can reach the
        // DownloadManager.
        shadowOf(chat.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val full = Robolectric.buildActivity(FullScreenImageActivity::class.java, started).setup().get()
        assertTrue(shadowOf(full).clickMenuItem(R.id.activity_fullscreenimage__download))
        val downloads = shadowOf(full.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun sharesTheConversationLinkAndOpensTheVisitorDetails() {
        val chat = open(1001)
        chat.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_action_share_ticket_link, 0)
        val chooser = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the conversation URL as the server stores it.
        assertEquals(server.conversation(ACME, 1001)["conversation_url"].asString, share.getStringExtra(Intent.EXTRA_TEXT))

        // Tapping the toolbar's visitor area opens the visitor details screen.
        chat.findViewById<View>(R.id.toolbar_user_container).performClick()
        assertEquals(UserInfosActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun takesOnlyThisConversationsMessageTypingAndSeenEvents() {
        // Added before the chat opens, so it is loaded with the first page, still unseen.
        server.agentMessage(ACME, 1, 1001, "Unseen reply", false)
        val chat = open(1001)
        // The events below are raised only once the socket for this app reports connected.
        await { Ws.isConnectedForAppId(ACME) }
        val adapter = chat.chatFragment.adapter
        val typingRows = mutableListOf<Int>() // rows 0 and 1: the visitor and the agent typing
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only changes to the two typing rows are recorded.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { if (positionStart < 2) typingRows += positionStart }
        })
        // the list may be loaded again meanwhile, with new message objects: the reply is looked up each time
        fun reply() = adapter.messages.first { it.content == "Unseen reply" }

        // another conversation's events change nothing here
        server.agentTyping(ACME, 2, 1002, true, false)
        server.visitorTyping(ACME, 1002, true, "extend?")
        server.agentMessage(ACME, 2, 1002, "elsewhere", false)
        server.visitorSeen(ACME, 1002)
        // Raised after the events for 1002; once this message shows, the test treats those earlier
        // events as handled.
        server.agentMessage(ACME, 2, 1001, "here", false)
        await { adapter.messages.any { it.content == "here" } }
        assertFalse(adapter.messages.any { it.content == "elsewhere" })
        assertEquals(emptyList<Int>(), typingRows)
        assertTrue(reply().isUnseen)

        // this conversation's are taken
        server.agentTyping(ACME, 2, 1001, true, false)
        server.visitorTyping(ACME, 1001, true, "and one more")
        // Agent and visitor typing refresh rows 0 and 1, in either order.
        await { typingRows.toSet() == setOf(0, 1) }
        server.visitorSeen(ACME, 1001)
        // The visitor's seen event for this conversation clears the reply's unseen state.
        await { !reply().isUnseen }
    }
}
