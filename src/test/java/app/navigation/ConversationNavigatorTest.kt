/*
 * On a large landscape configuration, opening a conversation, and then its user details, fills a
 * pane beside the list instead of starting another activity. The test clicks a row, checks that
 * the pane holds a ChatFragment and that no activity started, then opens the user details from the
 * chat toolbar. Finally it pops the back stack and checks that the pane is empty and no entries
 * remain.
 */
package app.navigation

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.conversation.ChatFragment
import app.conversation.list.ConversationViewHolder
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-land")
class ConversationNavigatorTest {
    @get:Rule val stub = StubServerRule()

    /** Chat and then user details open beside the list; popping back to the list empties the pane. */
    @Test
    fun tabletShowsChatAndUserBesideTheList() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        val list = main.findViewById<RecyclerView>(R.id.fragment_conversations__list)
        await { (0 until list.childCount).any { list.getChildViewHolder(list.getChildAt(it)) is ConversationViewHolder } }
        list.getChildAt(0).performClick()
        await { main.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent)?.view != null }
        val chat = main.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent) as ChatFragment
        // A null next activity shows that the chat opened in place.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.findViewById<View>(R.id.fragment_conversations__list).isShown)

        val userContainer = chat.requireView().findViewById<View>(R.id.toolbar_user_container)
        // The click is retried on every poll until the pane no longer holds the chat.
        await {
            userContainer.performClick()
            main.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent) !is ChatFragment
        }
        assertEquals("UserInfosFragment", main.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent)!!.javaClass.simpleName)
        assertNull(shadowOf(main).nextStartedActivity)

        // popBackStackTo returns true here; afterwards the back stack is empty and nothing is left
        // in the pane.
        assertTrue(ConversationNavigator.popBackStackTo(main))
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertNull(main.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent))
    }
}
