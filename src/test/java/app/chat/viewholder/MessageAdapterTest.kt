/*
 * Robolectric unit tests of MessageAdapter's change notifications, checked through a registered
 * observer rather than a RecyclerView. The first fixes the row layout: two leading rows, then
 * messages newest first. The second keeps a running row count from insert and remove events and
 * compares it with itemCount.
 */
package app.chat.viewholder

import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.models.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageAdapterTest {
    @Test
    fun notifyMessageChangedRefreshesOnlyAMessageItHolds() {
        val adapter = MessageAdapter()
        val changed = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { changed += positionStart }
        })
        val older = ChatMessage(conversationMessageId = 7, accountId = 1)
        adapter.addMessage(older)
        adapter.addMessage(ChatMessage(conversationMessageId = 8, accountId = 1))

        // A message the adapter doesn't hold, here with an id it has never seen, triggers no
        // change event.
        adapter.notifyMessageChanged(ChatMessage(conversationMessageId = 99))
        assertEquals(emptyList<Int>(), changed)
        adapter.notifyMessageChanged(older)
        assertEquals(listOf(3), changed) // two leading rows, then newest first
    }

    /** The opened-from-page row: an empty page is no row, and the loading row is inserted after a shown one. */
    @Test
    fun pageAndLoadingRowsAreReportedWhereTheyAre() {
        val adapter = MessageAdapter()
        // Starts from the adapter's own count; a missing or extra event would make it drift from
        // itemCount.
        var rows = adapter.itemCount
        val inserted = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount; inserted += positionStart }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        adapter.setOpenedFromPage("")
        assertEquals(adapter.itemCount, rows)
        adapter.setOpenedFromPage("https://acme.test/pricing")
        adapter.setLoading(true)
        // The page row lands at 2, just after the two leading rows, and the loading row at 3.
        assertEquals(listOf(2, 3), inserted)
        adapter.setOpenedFromPage("")
        assertEquals(adapter.itemCount, rows)
    }
}
