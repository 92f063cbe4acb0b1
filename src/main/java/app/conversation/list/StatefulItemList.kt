/*
 * An ArrayList of real rows plus a display state. Each mutator keeps contentState in step with
 * emptiness, and the progressiveUpdating flag adds a trailing loader row. Callers change the list
 * through the methods here. An adapter then reads getDisplayCount with getItemAt, or
 * itemsSequence, where null marks a placeholder. All three agree: NOT_SET shows nothing, EMPTY
 * shows an EmptyItem and ITEMS shows the items, and each is followed by LoadingItem when the
 * loader is on.
 */
package app.conversation.list

import io.norveno.app.utils.ActivityUtils

/**
 * Real items plus a ListDisplayState that decides which placeholder rows are displayed around them.
 */
internal class StatefulItemList<ITEM: ListItem>(private val state: ListDisplayState = ListDisplayState(ListState.NOT_SET, false)) : ArrayList<ITEM>(0) {

    /**
     * Removes matching items and reports whether any were removed; state is recomputed only on a
     * removal, so a miss leaves NOT_SET unchanged.
     */
    fun removeItemsWhere(removeBy: (ITEM) -> Boolean): Boolean = when {
        this.removeAll(removeBy) -> {
            state.contentState = ActivityUtils.pick(this.isEmpty(), ListState.EMPTY, ListState.ITEMS)
            true
        }
        else -> false
    }

    /**
     * Toggles the trailing loader row and returns this for chaining; contentState is not touched.
     */
    fun setLoaderEnabled(enable: Boolean): StatefulItemList<ITEM> {
        state.progressiveUpdating = enable
        return this
    }

    /**
     * Appends data, optionally dropping duplicates and re-sorting, then sets contentState from
     * emptiness; even null data moves NOT_SET to EMPTY or ITEMS.
     */
    fun <DISTINCT, SORT_VALUE:Comparable<SORT_VALUE>>addItemsDistinctSorted(
        data: Array<ITEM>?,
        distinctBy: ((ITEM) -> DISTINCT)? = null,
        sortBy: ((ITEM) -> SORT_VALUE)? = null,
        ascending: Boolean
    ): StatefulItemList<ITEM> {
        data?.let {
            if(distinctBy != null) {
                // The set is seeded with keys already in the list, so an incoming item that
                // matches an existing or earlier incoming item is skipped, and the first one wins.
                HashSet<DISTINCT>().apply {
                    this@StatefulItemList.forEach {
                        this.add(distinctBy(it))
                    }
                    it.forEach {
                        if(this.add(distinctBy(it))) {
                            this@StatefulItemList.add(it)
                        }
                    }
                }
            } else {
                this.addAll(data)
            }
            // Sorting covers old and new items together; sortBy and sortByDescending are stable,
            // so equal keys keep their insertion order.
            if(sortBy != null) {
                when {
                    ! ascending -> this.sortByDescending(sortBy)
                    ascending -> this.sortBy(sortBy)
                }
            }
        }
        state.contentState = ActivityUtils.pick(this.isEmpty(), ListState.EMPTY, ListState.ITEMS)
        return this
    }

    /**
     * Inserts one item at its sorted place and returns its index, or returns null when distinctBy
     * finds a match, in which case neither the list nor the state changes.
     */
    fun <DISTINCT, SORT_VALUE:Comparable<SORT_VALUE>>insertItem(
        newItem: ITEM,
        distinctBy: ((ITEM) -> DISTINCT)? = null,
        sortBy: ((ITEM) -> SORT_VALUE)? = null,
        ascending: Boolean
    ): Int? = when {
        distinctBy != null && this
            .any {
                distinctBy(it) == distinctBy(newItem)
            } -> null
        else -> {
            when {
                sortBy != null -> sortBy(newItem).let { sortValue ->
                    (
                        when(ascending) {
                            // Inserts before the first item that sorts after the new one. Example:
                            // descending [9,7,4] with 5 finds index 2, giving [9,7,5,4] and result
                            // 2. Equal keys are passed over, so the new item lands after them.
                            false -> this.asSequence().indexOfFirst { sortBy(it) < sortValue }
                            else -> this.asSequence().indexOfFirst { sortBy(it) > sortValue }
                        }
                    ).let { insertPosition ->
                        val notLast: Boolean = insertPosition != -1
                        // -1 means nothing sorts after the new item, so it is appended and its
                        // index is size - 1.
                        this.add(if(notLast) insertPosition else this.size, newItem)
                        state.contentState = ListState.ITEMS
                        if(notLast) insertPosition else this.size - 1
                    }
                }
                else -> {
                    this.add(newItem)
                    state.contentState = ListState.ITEMS
                    this.size -1
                }
            }
        }
    }

    /**
     * Builds a new list from state.copy() that holds the same item references; the items
     * themselves are not duplicated.
     */
    fun copy(): StatefulItemList<ITEM> = StatefulItemList<ITEM>(
        state = this.state.copy()
    ).also { copyList ->
        copyList.addAll(this)
    }

    /**
     * Null entries stand for placeholder rows: EMPTY yields one for the empty row plus one for the
     * loader, and ITEMS appends one for the loader.
     */
    fun itemsSequence(): Sequence<ITEM?> = when(state.contentState) {
        ListState.NOT_SET -> emptySequence()
        ListState.EMPTY -> when(state.progressiveUpdating) {
            true -> sequenceOf(null, null)
            else -> sequenceOf(null as ITEM?)
        }
        ListState.ITEMS -> when(state.progressiveUpdating) {
            true -> this.asSequence().plus(sequenceOf(null as ITEM?))
            else -> this.asSequence()
        }
    }

    /**
     * Maps an adapter position to a real item or a placeholder singleton; positions beyond the
     * displayed rows fall back to NotSetItem instead of throwing.
     */
    fun getItemAt(position: Int): ListItem = when(state.contentState) {
        ListState.NOT_SET -> NotSetItem
        ListState.EMPTY -> when {
            position == 0 -> EmptyItem
            position == 1 && state.progressiveUpdating -> LoadingItem
            else -> NotSetItem
        }
        ListState.ITEMS -> this.getOrNull(position)
            ?: when {
                position == this.size && state.progressiveUpdating -> LoadingItem
                else -> NotSetItem
            }
    }

    fun getDisplayCount(): Int = when(state.contentState) {
        ListState.NOT_SET -> 0
        // Example: EMPTY with the loader on counts 2 rows, which getItemAt serves as EmptyItem at
        // 0 and LoadingItem at 1.
        ListState.EMPTY -> 1 + ActivityUtils.pick(state.progressiveUpdating, 1, 0)
        // Example: 3 items with the loader on count 4 rows, and position 3 is LoadingItem.
        ListState.ITEMS -> this.size + ActivityUtils.pick(state.progressiveUpdating, 1, 0)
    }
}
