/*
 * Shows an array of inboxes as a grid with one InboxViewHolder per inbox, sharing a weakly held
 * InboxView with every holder. setInboxes swaps the array, fits the grid's column count to the new
 * total, and then announces the change. The RecyclerView is captured weakly on attach, so span
 * changes stop once it is gone.
 */
package app.inbox.scroller

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.models.Inbox
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.BindableViewHolder
import java.lang.ref.WeakReference

internal class InboxAdapter(inboxView: InboxView) :  RecyclerView.Adapter<BindableViewHolder<Inbox>>() {

    private var recyclerViewRef: WeakReference<RecyclerView>? = null
    private val inboxViewRef = ActivityUtils.weakReference(inboxView)
    private var inboxes: Array<Inbox> = emptyInboxes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<Inbox> =
        InboxViewHolder(parent, this.inboxViewRef)

    /**
     * Balances the inboxes across rows. Example: with width for 5 columns and 6 inboxes, rows = 2,
     * so the span becomes 6/2 = 3, which gives two full rows of 3 instead of 5 + 1.
     */
    private fun updateGridSpan() {
        this.itemCount.let { count ->
            if(count > 0) {
                // Does nothing until the adapter is attached, after the RecyclerView is gone, or
                // when the layout manager is not a GridLayoutManager.
                this.recyclerViewRef?.get()?.also { recyclerView ->
                    (recyclerView.width / ActivityUtils.dp(100)).let{ suggestedMinColumns ->
                        val columns = if(suggestedMinColumns == 0) 3 else suggestedMinColumns
                        val rows = (count / columns) + if(count % columns == 0) 0 else 1
                        (count / rows) + if(count % rows == 0) 0 else 1
                    }.also {  best_columns ->
                        (recyclerView.layoutManager as? GridLayoutManager)?.also { gridLayoutManager ->
                            if (gridLayoutManager.spanCount != best_columns){
                                gridLayoutManager.spanCount = best_columns
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerViewRef = ActivityUtils.weakReference(recyclerView)
    }

    override fun onBindViewHolder(holder: BindableViewHolder<Inbox>, position: Int) {
        // Past the end of the array, getOrNull passes null to the holder.
        holder.bindWithPayloads(this.inboxes.getOrNull(position), position)
    }

    internal fun setInboxes(inboxes: Array<Inbox>) {
        this.inboxes.size.also {oldTotal ->
            this.inboxes = inboxes
            // The span is set before the change is announced.
            this.updateGridSpan()

            // Going from empty to non-empty inserts a range, and going from non-empty to empty
            // removes one; every other change redraws everything.
            if(oldTotal == 0 && inboxes.isNotEmpty()){
                this.notifyItemRangeInserted(0, inboxes.size)
            } else if(oldTotal > 0 && inboxes.isEmpty()) {
                this.notifyItemRangeRemoved(0, oldTotal)
            } else {
                this.notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int = this.inboxes.size

    companion object {
        /**
         * A shared empty array serves as the starting content.
         */
        val emptyInboxes = emptyArray<Inbox>()
    }

}
