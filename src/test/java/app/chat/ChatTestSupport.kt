/*
 * Shared steps for chat tests that drive the real activities under Robolectric against the stub
 * server. openChat follows the app's own path from the conversation list to the chat and returns
 * only once messages are shown. openCannedList and openCannedPreview build on it, and each waits
 * for the next dialog's view before returning it, so tests can look up views at once.
 */
package app.chat

import android.app.Activity
import android.view.View
import app.canned.adapter.CannedListDialog
import app.canned.adapter.CannedPreviewDialog
import io.norveno.app.signIn
import androidx.recyclerview.widget.RecyclerView
import app.chat.conversation.ChatFragment
import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.await
import io.norveno.app.models.Conversation
import io.norveno.app.utils.MediaLoaderUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * The app id that every helper and test here passes to the stub server.
 */
internal const val ACME = "acme0001"

/** A conversation as the list holds it: the server's conversations JSON read by the app's Gson. */
internal fun conversationOf(server: StubServer, conversationId: Long): Conversation =
        MediaLoaderUtils.gson.fromJson(server.conversation(ACME, conversationId).toString(), Conversation::class.java)

/** Opens a conversation as the list does: launchChat builds the intent, Robolectric builds ChatActivity from it. */
internal fun openChat(from: Activity, server: StubServer, conversationId: Long): ChatActivity {
    ChatActivity.launchChat(from, conversationOf(server, conversationId), false)
    // The intent that launchChat started is taken from the sign-in activity's shadow and used to
    // build the chat, so its extras are exactly what the app sent.
    val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    await { chat.chatFragment.adapter.messages.isNotEmpty() }
    return chat
}

internal val ChatActivity.chatFragment: ChatFragment
    get() = supportFragmentManager.findFragmentById(R.id.fragment_chat) as ChatFragment

internal val ChatActivity.messageList: RecyclerView get() = findViewById(R.id.recyclerview)

/** Signs in, opens conversation 1001 and taps the canned/send button with an empty input: the canned list opens. */
internal fun openCannedList(server: StubServer): Pair<ChatActivity, CannedListDialog> {
    val chat = openChat(signIn(server, "alice@acme.test", "alice-pass", ACME), server, 1001)
    chat.findViewById<View>(R.id.input_canned_send).performClick()
    // Finding the fragment by tag isn't enough, because its view is created later; the wait is on
    // the view.
    await { (chat.supportFragmentManager.findFragmentByTag("CannedDialog") as? CannedListDialog)?.view != null }
    return chat to chat.supportFragmentManager.findFragmentByTag("CannedDialog") as CannedListDialog
}

/** Taps a canned reply of the open list and waits for its preview, rendered for the visitor. */
internal fun openCannedPreview(chat: ChatActivity, list: CannedListDialog, row: Int): CannedPreviewDialog {
    val rows = list.requireView().findViewById<RecyclerView>(R.id.recyclerview)
    // Waits for the row to exist and be bound, with a title, before clicking it.
    await { rows.childCount > row && rows.getChildAt(row).findViewById<View>(R.id.title) != null }
    rows.getChildAt(row).performClick()
    await { (chat.supportFragmentManager.findFragmentByTag("CannedPreviewDialog") as? CannedPreviewDialog)?.view != null }
    return chat.supportFragmentManager.findFragmentByTag("CannedPreviewDialog") as CannedPreviewDialog
}
