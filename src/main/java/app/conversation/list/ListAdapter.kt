/*
 * Drives a RecyclerView over a StatefulItemList that can also show an empty placeholder row and a
 * paging row. Each mutator copies the current list, edits the copy, and hands it to dispatchDiff,
 * which swaps it in and then either runs a DiffUtil diff or announces a full change.
 * onCreateViewHolder picks the holder by view type: EmptyItem and LoadingItem types get the
 * placeholder and paging factories, and every other type goes to the custom factory. All binding
 * goes through the payload variant of onBindViewHolder.
 */
package app.conversation.list

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.utils.BindableViewHolder

@Suppress("UNUSED_PARAMETER")
internal abstract class ListAdapter<ITEM : ListItem, DISTINCT, SORT_VALUE : Comparable<SORT_VALUE>>(
        private val vhEmpty: (ViewGroup) -> (PlaceholderViewHolder),
        private val vhPaging: (ViewGroup) -> (PagingViewHolder),
        private val vhCustomItem: (ViewGroup, Int) -> (ItemViewHolder<ITEM>),
        private val distinctBy: ((ITEM) -> DISTINCT)?,
        private val sortBy: ((ITEM) -> SORT_VALUE)?,
        private val sorted: Boolean
        ): RecyclerView.Adapter<BindableViewHolder<ListItem>>() {

    /**
     * Builds the paging holder from a layout id instead of taking a factory.
     */
    constructor(vhEmpty: (ViewGroup) -> (PlaceholderViewHolder),
                @LayoutRes pagingLayoutId: Int,
                vhCustomItem: (ViewGroup, Int) -> (ItemViewHolder<ITEM>),
                distinctBy: ((ITEM) -> DISTINCT)?,
                sortBy: ((ITEM) -> SORT_VALUE)?,
                sorted: Boolean

    ) : this(vhEmpty, { PagingViewHolder(it, pagingLayoutId) }, vhCustomItem, distinctBy, sortBy, sorted)

    /**
     * This list is replaced, never edited in place by the mutators, so the old list stays intact
     * for the diff to compare against.
     */
    private var items: StatefulItemList<ITEM> = StatefulItemList()

    /**
     * Read during diffing to decide whether an unchanged empty item must still be rebound.
     */
    protected abstract fun isEmptyStateAllowed(): Boolean

    private fun dispatchDiff(newItems: StatefulItemList<ITEM>, animate: Boolean) {

        val oldItems = this.items
        // The new list is installed before updates are dispatched, because the binds that follow
        // read positions from this.items.
        this.items = newItems

        if(animate) {
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = oldItems.getItemAt(oldItemPosition)
                    val newItem = newItems.getItemAt(newItemPosition)
                    // While the empty state is allowed an empty item never keeps its contents, so its placeholder is bound again
                    return oldItem == newItem && (oldItem !is EmptyItem || !this@ListAdapter.isEmptyStateAllowed())
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = oldItems.getItemAt(oldItemPosition)
                    val newItem = newItems.getItemAt(newItemPosition)
                    // Items match only when both the class and the id agree, so an EmptyItem and a
                    // custom item that share id 5 count as different rows.
                    return oldItem.javaClass == newItem.javaClass &&
                            oldItem.id == newItem.id
                }

                // Both sizes use display counts, the same counts getItemCount reports, so any
                // placeholder or loading rows are part of the diff.
                override fun getOldListSize(): Int = oldItems.getDisplayCount()

                override fun getNewListSize(): Int = newItems.getDisplayCount()

            }).dispatchUpdatesTo(this)
        } else this.notifyDataSetChanged()
    }

    /**
     * Returns insertItem's result; when that is null, the copy is dropped and no update is
     * dispatched.
     */
    fun addItem(item: ITEM): Int? = this.items.copy().let { newItems ->
        newItems.insertItem(item, this.distinctBy, this.sortBy, this.sorted)?.also {
            this.dispatchDiff(newItems, true)
        }
    }

    /**
     * Kept final and empty so that all binding, with or without payloads, goes through the payload
     * overload below.
     */
    final override fun onBindViewHolder(holder: BindableViewHolder<ListItem>, position: Int) { }
    override fun onBindViewHolder(holder: BindableViewHolder<ListItem>, position: Int, payloads: MutableList<Any>) {
        holder.bindWithPayloads(this.items.getItemAt(position), position, payloads)
    }

    /**
     * The item's viewType is a layout resource, and it is passed back to onCreateViewHolder
     * unchanged.
     */
    final override fun getItemViewType(position: Int): Int = this.items.getItemAt(position).viewType

    final override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BindableViewHolder<ListItem> {
        return when {
            viewType == EmptyItem.viewType -> this.vhEmpty(viewGroup)
            viewType == LoadingItem.viewType -> this.vhPaging(viewGroup)
            else -> this.vhCustomItem(viewGroup, viewType)
        }
    }

    /**
     * Lets each holder release its bound state before reuse.
     */
    override fun onViewRecycled(holder: BindableViewHolder<ListItem>) { holder.onUnbind() }

    /**
     * Returns true and dispatches a diff only when at least one item was removed; otherwise the
     * copy is discarded.
     */
    fun removeItemsBy(removeBy: (ITEM) -> Boolean): Boolean = this.items.copy().let {
        if(it.removeItemsWhere(removeBy)) {
            this.dispatchDiff(it, true)
            true
        } else false
    }

    /**
     * Nothing is replaced here: each matching item's index is notified with update's return value
     * as the change payload.
     */
    fun updateItems(filter: (ITEM) -> Boolean, update: (ITEM)-> Any?) {
        this.items.asSequence().withIndex().filter { filter(it.value) }.forEach { (index, item) ->
            this.notifyItemChanged(index, update(item))
        }
    }

    open fun setItems(rs: Array<ITEM>?, animate: Boolean) {

        // Animated: the new items are merged into a copy of the current list and diffed. Not
        // animated: the list is rebuilt from empty, and a full change is announced.
        when (animate) {
            true -> this.items.copy()
            false -> StatefulItemList<ITEM>()
        }.let { newItems ->

            newItems.addItemsDistinctSorted(rs, this.distinctBy, this.sortBy, this.sorted)

            // A completed load always turns the loader row off.
            newItems.setLoaderEnabled(false)

            this.dispatchDiff(newItems, animate)
        }
    }

    /**
     * Turns the loader row on and animates its appearance.
     */
    fun refreshAll() {
        this.items.copy().let { newItems ->
            newItems.setLoaderEnabled(true)
            this.dispatchDiff(newItems, true)
        }
    }

    override fun getItemCount(): Int = this.items.getDisplayCount()

    fun asSequence(): Sequence<ITEM> = this.items.asSequence()
}
