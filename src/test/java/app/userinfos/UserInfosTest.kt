/*
 * Tests the visitor details screen, UserInfosActivity, reached the way a user reaches it: sign in,
 * open People, search for a name, tap the row, then build the activity from the recorded intent. A
 * container fragment holds the Info and Conversations tabs as child fragments, and the helpers dig
 * into them for the info list, the tag input and chips, and the toolbar menu. Each test acts
 * through the UI and then checks the server's stored user record: its tags, its spam flag, its
 * deletion or its conversations. The last test builds UserInfos directly to check how tags are
 * parsed.
 */
package app.userinfos

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.conversation.list.ProgressiveConversationList
import app.conversationlist.ConversationListFragment
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.await
import io.norveno.app.models.Conversation
import io.norveno.app.models.UserInfos
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import app.userinfos.ui.UserInfosFragment as InfoTab

@RunWith(RobolectricTestRunner::class)
class UserInfosTest {
    @get:Rule val stub = StubServerRule()
    private val server get() = stub.server

    /** Signs alice in (acme0001 paid), searches People for [name] and opens the result's UserInfosActivity. */
    private fun openVisitor(name: String): UserInfosActivity = Robolectric.buildActivity(UserInfosActivity::class.java, visitorIntent(name)).setup().get()

    /** The intent that tapping [name] among People's results starts. */
    private fun visitorIntent(name: String): Intent {
        val main = signIn(server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        main.findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(R.id.nav_item_people, 0)
        await { main.supportFragmentManager.findFragmentByTag("UserSearchSectionFragment")?.view != null }
        val people = main.supportFragmentManager.findFragmentByTag("UserSearchSectionFragment")!!.requireView()
        // Waits for the initial listing to show before typing, so the search starts from a loaded
        // list.
        await { rowWithText(people.findViewById(R.id.recyclerview), "Tom Reyes") != null }
        (people.findViewById<Toolbar>(R.id.usersearch_toolbar).menu.findItem(R.id.menu_actionview_usersearch_searchview).actionView as SearchView).setQuery(name, false)
        val list = people.findViewById<RecyclerView>(R.id.recyclerview)
        await { rowWithText(list, name) != null }
        rowWithText(list, name)!!.performClick()
        // Returns the intent that the row click recorded.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Returns the first attached row whose visible texts include exactly the given text, or null
     * when there is none.
     */
    private fun rowWithText(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }

    /**
     * Collects the texts of visible TextViews depth-first; a hidden view hides its whole subtree.
     */
    private fun texts(v: View): List<String> =
        if (v.visibility != View.VISIBLE) emptyList() else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * single() throws when there are zero or several matches, so these helpers also assert the
     * fragment structure.
     */
    private fun UserInfosActivity.container() = supportFragmentManager.fragments.filterIsInstance<UserInfosFragment>().single()
    private fun UserInfosActivity.infoTab() = container().childFragmentManager.fragments.filterIsInstance<InfoTab>().single()
    private fun UserInfosActivity.infoList() = infoTab().requireView().findViewById<RecyclerView>(R.id.recyclerview)
    private fun UserInfosActivity.toolbarMenu() = container().requireView().findViewById<Toolbar>(R.id.toolbar).menu

    /** Every text the Info list shows, row by row, scrolling it through. */
    private fun UserInfosActivity.infoTexts(): List<String> {
        // Scrolls to every position so that each row is bound at some point. The LinkedHashSet
        // keeps the order in which texts are first seen and drops rows seen again on later passes.
        val list = infoList()
        val seen = LinkedHashSet<String>()
        for (p in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(p)
            await { !list.isLayoutRequested }
            (0 until list.childCount).forEach { seen.addAll(texts(list.getChildAt(it))) }
        }
        // Returns the list to the top so that later lookups find the first rows attached.
        list.scrollToPosition(0)
        return seen.toList()
    }

    /**
     * The tag input sits in a late row; the lookup returns null unless that row is attached.
     */
    private fun UserInfosActivity.tagInput() = infoList().findViewById<AutoCompleteTextView>(R.id.li_userinfo_tags_input)
    /**
     * The chips sit in a flexbox under the same parent as the input.
     */
    private fun UserInfosActivity.tagChips() = (tagInput().parent as ViewGroup).findViewById<ViewGroup>(R.id.li_userinfo_tags_flexbox)

    /**
     * Reads the user's tags as the server stores them; !! fails the test if the user no longer
     * exists.
     */
    private fun userTags(id: Long) = server.user("acme0001", id)!!.getAsJsonArray("user_tags").map { it.asString }

    @Test
    fun infoTabShowsDetailsRowsTagsAndMap() {
        val screen = openVisitor("Victor Lemaire")
        val tabs = screen.container().requireView().findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Info", "Conversations"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        await { screen.infoList().adapter!!.itemCount > 3 }
        val shown = screen.infoTexts()
        // Each expected text only needs to appear inside some shown text, not match it whole.
        for (text in listOf("Victor Lemaire", "victor@lemaire.test", "pro", "Lemaire SARL", "Lyon", "Web sessions", "Firefox", "vip")) {
            assertTrue("$text in $shown", shown.any { it.contains(text) })
        }
        assertFalse("Blocked" in shown)
        // The map fragment is added through the Info tab's parent fragment manager, into the
        // placeholder container.
        await { screen.infoTab().parentFragmentManager.findFragmentById(R.id.userinfos_map_placeholder) is SupportMapFragment }
    }

    @Test
    fun removingATagAndAddingOneFromTheSuggestionsChangesTheVisitorsTags() {
        val screen = openVisitor("Victor Lemaire")
        await { screen.infoList().adapter!!.itemCount > 3 }
        // Scrolling to the last row binds the tag row, so the input and chips exist.
        screen.infoList().scrollToPosition(screen.infoList().adapter!!.itemCount - 1)
        await { screen.tagInput() != null && screen.tagChips().childCount == 1 }
        // Clicking the only chip removes that tag from user 101 on the server, leaving no chips.
        screen.tagChips().getChildAt(0).performClick()
        await { userTags(101).isEmpty() }
        assertEquals(0, screen.tagChips().childCount)

        val input = screen.tagInput()
        input.requestFocus()
        // Typing "chu" filters the suggestions down to a single one.
        input.setText("chu")
        await { input.adapter.count == 1 }
        assertEquals("churn-risk", input.adapter.getItem(0))
        // Robolectric's window has no focus, so the filter does not open the popup itself
        input.showDropDown()
        await { input.isPopupShowing }
        // Selecting item 0 and then completing adds it as a tag, both on the server and as a chip.
        input.listSelection = 0
        input.performCompletion()
        await { userTags(101) == listOf("churn-risk") }
        assertEquals(listOf("churn-risk"), texts(screen.tagChips()))
    }

    @Test
    fun blockAndUnblockFollowTheServerAndTheMenu() {
        val screen = openVisitor("Nadia Kurz")
        await { screen.toolbarMenu().findItem(R.id.menu_action_userinfos_block)?.isVisible == true }
        assertFalse(screen.toolbarMenu().findItem(R.id.menu_action_userinfos_unblock).isVisible)
        // Blocking sets spam to 1 for user 102 and swaps which menu item is visible; unblocking
        // sets it back to 0.
        screen.toolbarMenu().performIdentifierAction(R.id.menu_action_userinfos_block, 0)
        await { screen.toolbarMenu().findItem(R.id.menu_action_userinfos_unblock)?.isVisible == true }
        assertEquals(1, server.user("acme0001", 102)!!.get("spam").asInt)
        assertFalse(screen.toolbarMenu().findItem(R.id.menu_action_userinfos_block).isVisible)
        screen.toolbarMenu().performIdentifierAction(R.id.menu_action_userinfos_unblock, 0)
        await { screen.toolbarMenu().findItem(R.id.menu_action_userinfos_block)?.isVisible == true }
        assertEquals(0, server.user("acme0001", 102)!!.get("spam").asInt)
    }

    @Test
    fun deletingAfterConfirmationClosesTheScreen() {
        val screen = openVisitor("Tom Reyes")
        await { screen.toolbarMenu().findItem(R.id.menu_action_userinfos_deleteuser) != null }
        // Delete asks for confirmation in an AlertDialog; the positive button goes ahead, after
        // which the activity finishes and the server no longer has user 103.
        screen.toolbarMenu().performIdentifierAction(R.id.menu_action_userinfos_deleteuser, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { screen.isFinishing }
        assertNull(server.user("acme0001", 103))
    }

    @Test
    fun conversationsTabPagesRefreshesAndOpensAChat() {
        // 30 more conversations of Victor's, newest first: a full first page, then his old one on the next
        val token = server.login("alice@acme.test", "alice-pass")
        server.markPaid("acme0001")
        repeat(30) { server.call("messages/add", token, """{"app_id":"acme0001","user_id":101,"content":"Follow-up $it"}""") }
        val screen = openVisitor("Victor Lemaire")
        screen.container().requireView().findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!.select()
        val tab = screen.container().childFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // Reads ids from the adapter itself, so rows that are not laid out count too.
        fun ids() = (list.adapter as ProgressiveConversationList).asSequence().map { it.id }.toList()
        await { ids().size == 30 }
        assertFalse(ids().contains(1001L))
        // Scrolling to the 30th row asks for the next page, which brings the old conversation 1001
        // and a total of 31.
        list.scrollToPosition(29)
        await { ids().contains(1001L) }
        assertEquals(31, ids().size)

        // pull to refresh reloads the first page, with a conversation started meanwhile
        val newer = server.visitorMessage("acme0001", 101, "Anyone there?")
        val refresh = tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { !refresh.isRefreshing && ids().firstOrNull() == newer }

        list.scrollToPosition(0)
        await { !list.isLayoutRequested && list.childCount > 0 }
        // Clicking the top row opens that conversation in ChatActivity.
        list.getChildAt(0).performClick()
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(newer, chat.getParcelableExtra<Conversation>(Conversation::class.java.name)!!.id)
    }

    /** Details that come once the screen is stopped (its state saved) still place the map, with no crash. */
    @Test
    fun detailsArrivingAfterTheScreenStoppedAreShown() {
        // The intent is made first, while the server still answers normally.
        val intent = visitorIntent("Victor Lemaire")
        // the server answers nothing while its state is held, so the details come after the stop
        val state = StubServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        val screen = synchronized(state) { Robolectric.buildActivity(UserInfosActivity::class.java, intent).setup().pause().stop().get() }
        // The details then arrive on a stopped screen, and the map must still be placed.
        await { screen.infoTab().parentFragmentManager.findFragmentById(R.id.userinfos_map_placeholder) is SupportMapFragment }
    }

    /** A visitor with one tag keeps it (a one-element list is no ArrayList once copied with toList). */
    @Test
    fun userInfosKeepsASingleTag() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val base = mapOf("tags" to arrayListOf("vip", "trial", "churn-risk"))
        // The map mirrors parsed JSON: the number is a Double and the lists are ArrayLists, with
        // base holding the app's known tags.
        fun tagsOf(vararg tags: String) = UserInfos(context, mapOf("user_id" to 102.0, "user_tags" to arrayListOf(*tags), "base" to base)).tags
        // A single tag comes back as that one tag.
        assertEquals(listOf("trial"), tagsOf("trial").getUserTagsSequence().toList())
        // With two tags the result follows the base list's order, vip before trial, even though
        // they were given as trial and vip.
        assertEquals(listOf("vip", "trial"), tagsOf("trial", "vip").getUserTagsSequence().toList())
    }
}
