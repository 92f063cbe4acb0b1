/*
 * Robolectric tests that drive the conversation list screen against the local server owned by the
 * rule. Each test signs in, waits for rows to appear, then clicks, swipes or switches tabs, and
 * checks the result either in the rows shown or in the server's own record of the conversation.
 * The helpers force a layout of the RecyclerView so that its child holders exist, then map those
 * holders to conversation ids. The last test uses ProgressiveConversationList directly, with no
 * activity, and records the change notifications it sends.
 */
package app.conversation.list

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.inbox.scroller.InboxViewHolder
import com.google.android.material.tabs.TabLayout
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.MainActivity
import io.norveno.app.await
import io.norveno.app.models.Conversation
import io.norveno.app.models.Inbox
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationsFragmentTest {
    /**
     * The rule owns the server that every test talks to; signIn, isOpen and the assertions all
     * reach it through stub.server.
     */
    @get:Rule val stub = StubServerRule()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.fragment_conversations__list)

    /**
     * Robolectric runs no layout pass by itself, so measure and layout into a fixed 1080 by 4000
     * box to attach the child views before reading them. Only attached children are returned, so
     * rows lying beyond that height would not be seen.
     */
    private fun RecyclerView.holders(): List<RecyclerView.ViewHolder> {
        measure(0, 0); layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildViewHolder(getChildAt(it)) }
    }

    /**
     * The safe cast drops rows that are not conversations, such as the empty row, so an empty list
     * yields an empty id list rather than an error.
     */
    private fun MainActivity.shownIds() = list().holders().mapNotNull { (it as? ConversationViewHolder)?.conversation?.id }

    /**
     * Reads the server's stored flag instead of the UI, so the swipe test checks what the app
     * actually sent; an is_open value of 1 means open.
     */
    private fun MainActivity.isOpen(id: Long) = stub.server.conversation("acme0001", id).get("is_open").asInt == 1

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given text,
     * ignoring case; returns null when nothing matches.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString().equals(text, ignoreCase = true) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /**
     * The undo action shows up asynchronously, so the method waits for the view first; the second
     * lookup repeats the search because the first result is not kept.
     */
    private fun MainActivity.clickUndo() {
        await { window.decorView.findText(getString(R.string.undo)) != null }
        window.decorView.findText(getString(R.string.undo))!!.performClick()
    }

    @Test
    fun seesInboxConversationsAndOpensOne() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        // Waits for both the fragment and its first rows, since the list fills only after the
        // server answers.
        await { main.supportFragmentManager.findFragmentByTag("ConversationsFragment") != null && main.shownIds().isNotEmpty() }
        // Alice's own inbox: her open conversation only (1002 is unassigned, 1003 is the team's and closed).
        assertEquals(listOf(1001L), main.shownIds())
        // Robolectric records started intents instead of launching them, and nextStartedActivity
        // reads the one the row click produced.
        main.list().getChildAt(0).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        // The conversation travels as a Parcelable extra keyed by the class's name.
        assertEquals(1001L, started.getParcelableExtra<Conversation>(Conversation::class.java.name)!!.id)
    }

    @Test
    fun pickingAnotherInboxReloadsTheList() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        await { main.shownIds() == listOf(1001L) }
        // Opening the inbox chooser shows a second RecyclerView, whose rows are InboxViewHolders.
        main.findViewById<View>(R.id.inbox_chooser_clickablearea).performClick()
        val scroller = main.findViewById<RecyclerView>(R.id.inbox_scroller__rv)
        await { scroller.holders().any { ((it as? InboxViewHolder)?.item as? Inbox)?.id == 0L } }
        // The unassigned inbox (assigner id 0)
        scroller.holders().first { ((it as? InboxViewHolder)?.item as? Inbox)?.id == 0L }.itemView.performClick()
        await { main.shownIds() == listOf(1002L) }
    }

    @Test
    fun swipeRightMarksDoneSwipeLeftReopensAndUndoReverses() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        await { main.shownIds() == listOf(1001L) }
        // The swipe callback is built directly and onSwiped is called on it, which skips
        // simulating a touch gesture.
        val swipe = ConversationSwipeCallback(main.list().adapter as ProgressiveConversationList, main.list())
        // RIGHT closes the conversation; once closed it leaves the open list, so no rows remain.
        swipe.onSwiped(main.list().holders().first(), ItemTouchHelper.RIGHT)
        await { !main.isOpen(1001) }
        assertEquals(emptyList<Long>(), main.shownIds())

        // Tab index 1 lists closed conversations, where 1001 now appears.
        main.findViewById<TabLayout>(R.id.fragment_conversations__tabs).getTabAt(1)!!.select()
        await { main.shownIds() == listOf(1001L) }
        // LEFT reopens it, and undo then restores the closed state, both checked at the server.
        swipe.onSwiped(main.list().holders().first(), ItemTouchHelper.LEFT)
        await { main.isOpen(1001) }
        main.clickUndo()
        await { !main.isOpen(1001) }
    }

    /** updateItems notifies the matching row at its own position; insertItem into an empty list replaces the empty row. */
    @Test
    fun adapterRowsFollowTheirItems() {
        val list = ProgressiveConversationList(Conversation.ConversationStatus.INBOX, ConversationListType.APP_CONVERSATION_LIST)
        // With no conversations the adapter still reports one row, and that row is the empty row.
        list.setConversations(emptyArray(), false)
        assertEquals(1, list.itemCount)
        assertEquals(EmptyItem.viewType, list.getItemViewType(0))
        // addItem returns the position it inserted at: 0 here, and the new item replaces the empty
        // row, so the count stays at 1.
        assertEquals(0, list.addItem(Conversation(id = 7, userId = 70, lastDate = 100)))
        assertEquals(1, list.itemCount)
        assertNotEquals(EmptyItem.viewType, list.getItemViewType(0))

        // With lastDate 300 and 200, id 1 sits at position 0 and id 2 at position 1, which gives
        // the expected changed positions 1 (typing in conversation 2) and then 0 (rename of user
        // 10).
        list.setConversations(arrayOf(Conversation(id = 1, userId = 10, lastDate = 300), Conversation(id = 2, userId = 20, lastDate = 200)), false)
        val changed = mutableListOf<Int>()
        // The observer is registered after setConversations, so only the two later updates are
        // recorded, each as its start position.
        list.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { changed += positionStart }
        })
        list.setUserTyping(conversationId = 2, userId = 20, typing = true)
        list.updateUserName(userId = 10, newName = "Ann")
        assertEquals(listOf(1, 0), changed)
    }
}
