/*
 * Shows a list of canned responses in a RecyclerView, with a single placeholder row when the list
 * is empty and a trailing progress row while more items load. setItems replaces the list,
 * addMissing appends only entries with unseen ids, and setLoading adds or removes the progress
 * row. Each row's view type is its layout resource id, which onCreateViewHolder maps back to a
 * holder. Only real item rows are bound; the placeholder and progress rows keep their inflated
 * layout.
 */
package app.canned.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R
import io.norveno.app.models.Canned
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.MediaLoaderUtils
import java.util.Collections

internal class CannedAdapter(private val onItemClick: (BindableViewHolder<Canned>, Canned) -> Unit) : RecyclerView.Adapter<BindableViewHolder<Canned>>() {

    /**
     * Replaced as a whole by setItems and appended to by addMissing; its size also marks where the
     * progress row sits.
     */
    private var items : MutableList<Canned> = ArrayList(0)
    /**
     * Zero means not yet read; the first CannedViewHolder fills it from resources and every later
     * holder reuses it.
     */
    private var iconSize : Int = 0

    fun setItems(items: Array<Canned>) {
        // Copies the array's elements into a new list the adapter owns, so addMissing appends to
        // this list rather than to the caller's array.
        this.items = ArrayList<Canned>(items.size).apply { Collections.addAll(this, *items) }
        notifyDataSetChanged()
    }

    fun addMissing(items: Array<Canned>) {
        val prevSize = this.items.size
        // Keeps only items whose cannedResponseId is absent from the current list, scanning the
        // whole list per item; with ids 1,2 present and 2,3 arriving, only 3 is added, so the
        // range is (2, 1).
        this.items.addAll(items.asSequence().filterNot { item -> this.items.asSequence().any { it.cannedResponseId == item.cannedResponseId } })
        notifyItemRangeInserted(prevSize, this.items.size-prevSize)
    }

    fun clear() {
        if(this.items.size != 0) {
            this.items.clear()
            // The placeholder row stays, so the rows do not simply go away.
            notifyDataSetChanged()
        }
    }

    /**
     * When true, one extra row at position items.size shows the progress layout.
     */
    private var loadingMore: Boolean = false

    /**
     * Only a change of state notifies, so repeated calls with the same value do nothing.
     */
    fun setLoading(amILoading: Boolean) {
        when {
            amILoading ->
                if (!loadingMore) {
                    loadingMore = true
                    // With no items the placeholder stays the only row, so nothing is inserted.
                    if (items.size != 0) notifyItemInserted(items.size)
                }

            loadingMore -> {
                loadingMore = false
                // Position items.size is the progress row that was appended after the last item.
                if (items.size != 0) notifyItemRemoved(items.size)
            }
        }
    }

    /**
     * Items plus the optional progress row, but never below one so the empty placeholder always
     * has a row; 0 items while loading gives 1, 3 items while loading gives 4.
     */
    override fun getItemCount(): Int =
            (this.items.size + when {loadingMore -> 1 else -> 0}).coerceAtLeast(1)

    override fun getItemViewType(position: Int): Int =
            when {
                // An empty list shows the placeholder at every position, including when loading is
                // on.
                items.size == 0 -> R.layout.li_canned_nocanned
                position >= items.size -> R.layout.li_canned_progressive
                else -> R.layout.li_canned
            }

    override fun onBindViewHolder(holder: BindableViewHolder<Canned>, position: Int) {
        // Placeholder and progress rows have positions outside the item list, so they are skipped
        // here.
        if (position >= 0 && position < this.items.size) {
            holder.bindWithPayloads(this.items[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<Canned> =
            when (viewType) {
                // Both non-item layouts use the generic holder, which is never bound because of
                // the position guard in onBindViewHolder.
                R.layout.li_canned_nocanned    -> BindableViewHolder.SimpleViewHolder<Canned>(parent, viewType)
                R.layout.li_canned_progressive -> BindableViewHolder.SimpleViewHolder<Canned>(parent, viewType)
                else -> CannedViewHolder(parent, onItemClick)
            }

    /**
     * Inner so it can read and fill the adapter's cached iconSize.
     */
    private inner class CannedViewHolder(parent: ViewGroup, onItemClick: (BindableViewHolder<Canned>, Canned) -> Unit) : BindableViewHolder<Canned>(parent, R.layout.li_canned) {
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            // Clicks that arrive without a bound item are dropped instead of reaching onItemClick.
            this.setItemClickListener { holder, item -> item?.let { onItemClick(holder, it) } }
            if (iconSize == 0) {
                // Truncates the dimension to whole pixels; the same value is used for the image
                // request and for the load size.
                iconSize = parent.resources.getDimension(R.dimen.canned_li_icon_size).toInt()
            }
        }

        override fun onBind(item: Canned, position: Int, payload: Any) {
            // Asks for an image URL sized to iconSize and shows the round avatar drawable until
            // the image loads.
            MediaLoaderUtils.loadCircularImage(icon.context, item.getImageUrl(iconSize), icon,
                    R.drawable.ic_avatar_round_24dp, iconSize, true)
            title.text = item.title
            text.text = item.spannedAbstractText
        }

        override fun resetViews(position: Int, payload: Any) {}
    }
}
