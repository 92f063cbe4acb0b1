/*
 * Tests the People search section. Typing into the toolbar SearchView queries the server, and the
 * RecyclerView then shows matching visitors, a single no-users row, or further pages loaded on
 * scroll. openPeople signs in, opens the section from the navigation drawer and waits for the
 * first page. The helpers read row names and check for the lone empty row. Later tests check that
 * a stale answer does not replace a newer search's progress row, that a page failing after the
 * section is left is shown nowhere, and that the adapter's clear reports its removed rows
 * correctly.
 */
package app.ui.usersearch

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.MainActivity
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.await
import io.norveno.app.models.EmailUser
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserSearchTest {
    @get:Rule val stub = StubServerRule()

    /** People section of MainActivity, signed in as alice with acme0001 paid. */
    private fun openPeople(server: StubServer = stub.server): Pair<MainActivity, UserSearchFragment> {
        val main = signIn(server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        // performIdentifierAction selects the drawer item as a tap would.
        main.findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(R.id.nav_item_people, 0)
        await { main.supportFragmentManager.findFragmentByTag("UserSearchSectionFragment")?.view != null }
        val people = main.supportFragmentManager.findFragmentByTag("UserSearchSectionFragment") as UserSearchFragment
        // the first layout asks the first page of everyone
        await { people.list().names().isNotEmpty() }
        return main to people
    }

    private fun UserSearchFragment.list() = requireView().findViewById<RecyclerView>(R.id.recyclerview)
    /**
     * setQuery with submit false only changes the text; the search starts from the fragment's
     * reaction to that text change.
     */
    private fun UserSearchFragment.search(text: String) =
        (requireView().findViewById<Toolbar>(R.id.usersearch_toolbar).menu.findItem(R.id.menu_actionview_usersearch_searchview).actionView as SearchView)
            .setQuery(text, false)
    /**
     * Rows without a name view, such as progress or empty rows, are skipped.
     */
    private fun RecyclerView.names() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
    /**
     * True only when the adapter holds exactly one row and that row's view type equals the given
     * layout id.
     */
    private fun RecyclerView.showsOnly(layout: Int) = adapter!!.itemCount == 1 && adapter!!.getItemViewType(0) == layout
    /**
     * Matches rows by displayed text; first throws when no attached row shows the name.
     */
    private fun RecyclerView.rowOf(name: String) = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.name)?.text == name }

    @Test
    fun searchShowsMatchingVisitorsAndEmptyState() {
        val (_, people) = openPeople()
        people.search("nadia")
        await { people.list().names() == listOf("Nadia Kurz") }
        people.search("nobody-like-this")
        await { people.list().showsOnly(R.layout.li_usersearch_nousers) }
        // A child count of 1 confirms that nothing else is attached next to the empty row.
        assertEquals(1, people.list().childCount)
    }

    /**
     * 35 more "Guest" visitors (the first listing is then a full page too): the search shows its page 0,
     * not page 1 asked by the emptied list, and scrolling down then asks page 1 for the last 5.
     */
    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // Reads the data file from the source tree and adds 35 visitors, Guest 01 to Guest 35 with
        // ids 301 to 335, to the first app.
        val data = JsonParser.parseString(File("stubs/server/stubs/server/norveno-data.json").readText()).asJsonObject
        val users = data.getAsJsonArray("apps")[0].asJsonObject.getAsJsonArray("users")
        for (i in 1..35) users.add(JsonObject().apply { addProperty("user_id", 300 + i); addProperty("name", "Guest %02d".format(i)); addProperty("email", "guest$i@acme.test") })
        // The temporary file feeds a separate server; the system property points the app at it,
        // and the finally block stops it.
        val file = File.createTempFile("visitors", ".json").apply { writeText(data.toString()); deleteOnExit() }
        val server = StubServer.start(file.path)
        System.setProperty("norveno.api.url", server.apiUrl())
        try {
            val (main, people) = openPeople(server)
            people.search("guest")
            // A page holds 30 rows, so the search's first page shows Guest 01 through Guest 30.
            await { people.list().names().firstOrNull() == "Guest 01" && people.list().adapter!!.itemCount == 30 }
            // Scrolling to the last loaded row, position 29, asks for page 1, which adds the last
            // 5 for a total of 35.
            people.list().scrollToPosition(29)
            await { people.list().adapter!!.itemCount == 35 }
            people.list().scrollToPosition(34)
            await { people.list().names().contains("Guest 35") }

            // a further page that fails once People has given way to Conversations is shown nowhere
            people.search("Guest")
            // A new search resets the list to the first page of 30; waiting for the layout to
            // settle keeps the scroll below from running on a list that has not been laid out.
            await { people.list().adapter!!.itemCount == 30 && !people.list().isLayoutRequested }
            // Port 1 on loopback refuses connections, so the next page request fails.
            System.setProperty("norveno.api.url", "http://127.0.0.1:1/v1/")
            // A large scroll reaches the end of the list and asks for the next page.
            people.list().scrollBy(0, 100_000)
            // The request fails in the background during the sleep, but its result waits for the
            // main thread, which runs only when the test yields it.
            Thread.sleep(500) // the failure waits on the main thread
            // People gives way to Conversations before that failure is handled; the test passes
            // when the Conversations fragment appears with no crash.
            main.findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(R.id.nav_item_conversations, 0)
            main.supportFragmentManager.executePendingTransactions()
            // Restores the working URL so that the conversation list can load.
            System.setProperty("norveno.api.url", server.apiUrl())
            await { main.supportFragmentManager.findFragmentByTag("ConversationsFragment")?.view != null }
        } finally {
            server.stop()
        }
    }

    @Test
    fun resultRowOpensDetailsAndItsActionStartsANewConversation() {
        val (main, people) = openPeople()
        people.search("victor")
        await { people.list().names() == listOf("Victor Lemaire") }
        val row = people.list().rowOf("Victor Lemaire")
        // A row click starts UserInfosActivity with the visitor as a UserAccountAssigner extra,
        // here id 101.
        row.performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(UserInfosActivity::class.java.name, details.component!!.className)
        assertEquals(101L, details.getParcelableExtra<UserAccountAssigner>(UserAccountAssigner::class.java.name)!!.id)
        // The arrow in the same row starts ChatActivity for that visitor instead.
        row.findViewById<android.view.View>(R.id.arrow).performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(101L, chat.getParcelableExtra<UserAccountAssigner>(UserAccountAssigner::class.java.name)!!.id)
    }

    /** The answer to a search that a newer one replaced leaves the newer one's progress row in place. */
    @Test
    fun anEarlierSearchsAnswerLeavesTheNewerSearchLoading() {
        val (_, people) = openPeople()
        people.search("victor")
        // While the test thread sleeps the main looper does not run, so the first search's answer
        // is still pending when the second search starts.
        Thread.sleep(500) // its answer waits on the main thread
        people.search("nadia")
        val adapter = people.list().adapter!!
        val rowZero = mutableListOf<Int>()
        // Records row 0's view type on every change notification, so any moment at which the empty
        // row showed is caught.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rowZero += adapter.getItemViewType(0) }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { rowZero += adapter.getItemViewType(0) }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rowZero += adapter.getItemViewType(0) }
        })
        await { people.list().names() == listOf("Nadia Kurz") }
        // The stale answer must never show the no-users row in between.
        assertFalse(R.layout.li_usersearch_nousers in rowZero)
    }

    /** Clearing 3 rows leaves the single no-users row; a wrong removed-count makes RecyclerView fail its next layout. */
    @Test
    fun clearReportsTheRemovedRowsAndShowsTheEmptyRow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both click callbacks do nothing, since only the adapter's notifications are under test.
        val adapter = UserSearchAdapter({ _, _ -> }, { _, _ -> })
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        // A fixed 320 by 2000 size lets all rows be laid out at once.
        activity.setContentView(FrameLayout(activity).apply { addView(list, 320, 2000) })
        // Three visitors with ids 101 to 103 are parsed from JSON, the same way the server's
        // answer would be.
        val visitors = arrayOf("Victor", "Nadia", "Tom").mapIndexed { i, n -> Gson().fromJson("""{"user_id":"${101 + i}","name":"$n"}""", EmailUser::class.java) }.toTypedArray()
        adapter.setItems(visitors)
        await { list.childCount == 3 }
        // clear has to report the 3 removed rows and the added empty row; counts that do not match
        // make the next layout throw.
        adapter.clear()
        await { !list.isLayoutRequested }
        assertEquals(1, list.childCount)
        assertEquals(R.layout.li_usersearch_nousers, list.adapter!!.getItemViewType(0))
    }
}
