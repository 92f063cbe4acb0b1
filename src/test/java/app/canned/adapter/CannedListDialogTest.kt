/*
 * Robolectric tests of the canned-reply list opened from a chat, run against a stub server. The
 * first test follows one reply through tab filtering, search, preview and sending, reading only
 * the rows currently attached to the RecyclerView. The second builds a larger data file to check
 * paging, and checks that answers to requests overtaken by a later tab or search change never
 * reach the list.
 */
package app.canned.adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.chat.ACME
import app.chat.chatFragment
import app.chat.openCannedList
import app.chat.openCannedPreview
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CannedListDialogTest {
    @get:Rule val stub = StubServerRule()

    private fun CannedListDialog.list() = requireView().findViewById<RecyclerView>(R.id.recyclerview)
    /**
     * Rows without a title view are skipped, so only reply rows count, and only those laid out as
     * children.
     */
    private fun RecyclerView.titles() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }

    @Test
    fun listsByTabAndSearchPreviewsForTheVisitorAndSends() {
        val (chat, dialog) = openCannedList(stub.server)
        await { dialog.list().titles() == listOf("Welcome", "Plan", "Shipping") }
        dialog.requireView().findViewById<TabLayout>(R.id.canned_tablayout).getTabAt(1)!!.select() // created by me
        // The second tab keeps two of the three replies.
        await { dialog.list().titles() == listOf("Welcome", "Shipping") }
        val search = dialog.requireView().findViewById<Toolbar>(R.id.canned_toolbar).menu
                .findItem(R.id.menu_actionview_canned_searchview).actionView as SearchView
        search.setQuery("ship", true)
        await { dialog.list().titles() == listOf("Shipping") }
        // Clearing the query without submitting still refilters, back to the tab's two replies.
        search.setQuery("", false)
        await { dialog.list().titles() == listOf("Welcome", "Shipping") }

        val preview = openCannedPreview(chat, dialog, 0)
        val content = preview.requireView().findViewById<TextView>(R.id.content)
        await { content.text.toString().isNotEmpty() }
        // The preview fills the visitor's name into the reply text.
        assertEquals("Hello Victor Lemaire, thanks for writing to Acme Support!", content.text.toString().trim())

        preview.requireView().findViewById<Toolbar>(R.id.canned_toolbar).menu.performIdentifierAction(R.id.menu_action_cannedpreview_send, 0)
        // Waits until the newest message has a server id past 5004, which shows the send was
        // stored.
        await { chat.chatFragment.adapter.messages.first().conversationMessageId > 5004 }
        assertEquals("<p>Hello Victor Lemaire, thanks for writing to Acme Support!</p>",
                stub.server.messages(ACME, 1001).last().asJsonObject["content"].asString)
        // Sending also closes the list dialog.
        assertEquals(null, chat.supportFragmentManager.findFragmentByTag("CannedDialog"))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        // a server whose app holds 35 more canned replies: 38, more than one page of 30
        val data = JsonParser.parseString(File("stubs/server/stubs/server/norveno-data.json").readText()).asJsonObject
        // The first app's canned replies are extended in memory: the three existing ones plus 35
        // new ones give 38.
        val canned = data["apps"].asJsonArray[0].asJsonObject["canned"].asJsonArray
        (100 until 135).forEach { canned.add(JsonObject().apply { addProperty("canned_response_id", it); addProperty("title", "Reply $it"); addProperty("content", "<p>$it</p>"); addProperty("created_by", 2) }) }
        val file = File.createTempFile("canned", ".json").apply { writeText(data.toString()); deleteOnExit() }
        // A separate stub server runs on the edited copy, leaving the rule's server data
        // untouched, and the API property is pointed at it.
        val server = StubServer.start(file.path)
        System.setProperty("norveno.api.url", server.apiUrl())
        try {
            val (_, dialog) = openCannedList(server)
            await { dialog.list().adapter?.itemCount == 30 }
            dialog.list().scrollToPosition(29)
            // Scrolling to position 29, the last row of the first page, asks for the rest: 30 + 8
            // = 38.
            await { dialog.list().adapter?.itemCount == 38 }

            // answers asked before a tab or search change are dropped: a further page, then a first page
            val tabs = dialog.requireView().findViewById<TabLayout>(R.id.canned_tablayout)
            tabs.getTabAt(1)!!.select()
            tabs.getTabAt(0)!!.select()
            // Leaving the first tab and coming back starts again from a single page of 30.
            await { dialog.list().adapter?.itemCount == 30 }
            dialog.list().scrollBy(0, 100_000)
            Thread.sleep(500) // the next page's answer waits on the main thread
            val search = dialog.requireView().findViewById<Toolbar>(R.id.canned_toolbar).menu
                    .findItem(R.id.menu_actionview_canned_searchview).actionView as SearchView
            search.setQuery("ship", true)
            val counts = mutableListOf<Int>()
            dialog.list().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { counts += dialog.list().adapter!!.itemCount }
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { counts += dialog.list().adapter!!.itemCount }
            })
            // A third request, now with the search text on the second tab, is made while the two
            // earlier answers are still waiting.
            tabs.getTabAt(1)!!.select()
            Thread.sleep(500) // so does the first page of the "ship" search
            // Also waiting for layout makes sure the counted update has been fully applied.
            await { dialog.list().titles() == listOf("Shipping") && !dialog.list().isLayoutRequested }
            assertEquals(1, counts.size) // only the latest page reached the list
        } finally {
            server.stop()
        }
    }
}
