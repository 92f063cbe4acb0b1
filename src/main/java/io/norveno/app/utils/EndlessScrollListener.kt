package io.norveno.app.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls the action once the last visible row is within 5 of the end of the list, then waits
 * until finishLoading (or one of its other names) says the page is in. Nothing is asked while
 * disabled or after setHasMore(false).
 */
open class EndlessScrollListener(private val action: (EndlessScrollListener) -> Unit) : RecyclerView.OnScrollListener() {
    interface Action { fun loadMore() }
    constructor(action: Action) : this({ _ -> action.loadMore() })

    private var loading = false
    private var hasMore = true
    private var enabled = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val itemCount = recyclerView.adapter?.itemCount ?: 0
        val lastVisible = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
        if (enabled && hasMore && !loading && itemCount > 0 && lastVisible >= itemCount - 1 - 5) {
            loading = true
            action(this)
        }
    }

    fun finishLoading() { loading = false }
    fun onPageLoaded() = finishLoading()
    fun reset() = finishLoading()
    fun onLoadFinished() = finishLoading()

    fun setHasMore(hasMore: Boolean) { this.hasMore = hasMore }
    fun setHasMoreMessages(hasMore: Boolean) = setHasMore(hasMore)
    fun onHasMore(hasMore: Boolean) = setHasMore(hasMore)

    fun setEnabled(enabled: Boolean) { this.enabled = enabled }
}

typealias InfiniteScrollListener = EndlessScrollListener
typealias LoadMoreListener = EndlessScrollListener
