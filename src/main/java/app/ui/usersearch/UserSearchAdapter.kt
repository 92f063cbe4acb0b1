/*
 * Feeds a RecyclerView with EmailUser search results, plus one extra row that is either a progress
 * row while loading or a no-users row when the list is empty. The owner replaces the list with
 * setItems, appends pages with addItems and shows or hides the progress row with setLoading.
 * getItemCount and getItemViewType work out the extra row from the items list and the loading
 * flag. The view type is a layout id, and onCreateViewHolder uses it to pick the holder. User rows
 * pass taps on the row and on its arrow to two callbacks given by the owner.
 */
package app.ui.usersearch

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.models.EmailUser
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.MediaLoaderUtils

internal class UserSearchAdapter(private val onItemClick: (BindableViewHolder<EmailUser>, EmailUser?) -> Unit,
                                 private val onItemNewConversationClick: (BindableViewHolder<EmailUser>, EmailUser?) -> Unit): RecyclerView.Adapter<BindableViewHolder<EmailUser>>() {
    /**
     * Only real users are stored here; the progress or no-users row is never stored and is counted
     * in getItemCount instead.
     */
    private var items: MutableList<EmailUser> = ArrayList(0)
    /**
     * Avatar size in pixels, read once from resources by the first UserViewHolder and shared by
     * all later ones; 0 means it has not been read yet.
     */
    private var iconSize: Int = 0
    private var loading = false

    fun addItems(array: Array<EmailUser>) {
        val size = this.items.size
        // While the list is empty its single placeholder row is showing, so a full setItems
        // refresh is used instead of a range insert.
        if(size == 0) {
            this.setItems(array)
        } else {
            // Lazy filtering: users already present, or added earlier in this same batch, are skipped
            this.items.addAll(array.asSequence().filter { user -> this.items.all { it.id != user.id } })
            // The count is what was really added after filtering, e.g. 10 users present and a
            // batch of 5 with 2 duplicates gives an insert of 3 at position 10.
            this.notifyItemRangeInserted(size, this.items.size - size)
        }

    }

    fun clear() {
        if(this.items.size != 0) {
            this.items.clear()
            this.notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: BindableViewHolder<EmailUser>, position: Int) {
        // Placeholder rows sit at positions past the items and need no data, so they are left
        // unbound.
        if(position in 0 until this.items.size) {
            holder.bindWithPayloads(this.items[position],position)
        }
    }

    /**
     * The view type is a layout id from getItemViewType, so the placeholder holders inflate that
     * layout directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<EmailUser> = when(viewType) {
        R.layout.li_usersearch_nousers -> BindableViewHolder.SimpleViewHolder<EmailUser>(parent, viewType)
        R.layout.li_usersearch_progressive -> BindableViewHolder.SimpleViewHolder(parent, R.layout.li_usersearch_progressive)
        else -> UserViewHolder(parent, onItemClick, onItemNewConversationClick)
    }

    /**
     * Acts only on a real change of the flag, so repeated calls send no extra notifications. With
     * no items the count stays 1 either way and the single row switches between progress and
     * no-users, so it is changed in place; otherwise the progress row is inserted or removed at
     * position items.size, just past the last user.
     */
    fun setLoading(loading: Boolean) {
        if(loading) {
            if(!this.loading) {
                this.loading = true

                val last = this.items.size
                if(last == 0) {
                    this.notifyItemChanged(0)
                } else {
                    this.notifyItemInserted(last)
                }
            }
        } else {
            if(this.loading) {
                this.loading = false

                val last = this.items.size
                if(last == 0) {
                    this.notifyItemChanged(0)
                } else {
                    this.notifyItemRemoved(last)
                }
            }
        }
    }

    fun setItems(array: Array<EmailUser>) {
        if(array.isNotEmpty()) {
            this.items = array.toMutableList()
            this.notifyDataSetChanged()
        } else {
            clear()
        }
    }

    /**
     * Never below 1: e.g. 0 items and not loading gives 1 row, the no-users row; 3 items while
     * loading gives 4.
     */
    override fun getItemCount(): Int = (this.items.size+(if(this.loading) 1 else 0)).coerceAtLeast(1)

    /**
     * The loading check comes first, so an empty list while loading shows the progress row at
     * position 0 rather than the no-users row.
     */
    override fun getItemViewType(position: Int): Int = when {
        this.loading && position>=this.items.size -> R.layout.li_usersearch_progressive
        this.items.size == 0 -> R.layout.li_usersearch_nousers
        else -> R.layout.li_usersearch
    }

    /**
     * One user row; the avatar is loaded as a circular image at iconSize, with the round avatar
     * drawable as placeholder.
     */
    private inner class UserViewHolder(parent: ViewGroup, onItemClick: ((BindableViewHolder<EmailUser>, EmailUser?) -> Unit),
                                       onItemNewConversationClick: ((BindableViewHolder<EmailUser>, EmailUser?) -> Unit)): BindableViewHolder<EmailUser>(parent, R.layout.li_usersearch) {
        private val icon: ImageView
        private val name: TextView
        private val email: TextView

        init {
            this.icon = this.itemView.findViewById(R.id.icon)
            this.name = this.itemView.findViewById(R.id.name)
            this.email = this.itemView.findViewById(R.id.email)
            this.setItemClickListener(onItemClick)
            // The arrow passes the holder's current item to the new-conversation callback, apart
            // from the whole-row click.
            this.itemView.findViewById<ImageView>(ViewIds.arrow).setOnClickListener { onItemNewConversationClick.invoke(this@UserViewHolder, this.item) }
            if(iconSize == 0) {
                iconSize = parent.resources.getDimension(R.dimen.canned_li_icon_size).toInt()
            }
        }

        override fun resetViews(position: Int, payload: Any) {}

        override fun onBind(item: EmailUser, position: Int, payload: Any) {
            MediaLoaderUtils.loadCircularImage(this.icon.context, item.getImageUrl(iconSize), this.icon, R.drawable.ic_avatar_round_24dp, iconSize, true)
            this.name.text = item.name
            this.email.text = item.email
        }
    }
}
