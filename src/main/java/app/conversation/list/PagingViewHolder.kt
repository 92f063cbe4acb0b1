package app.conversation.list

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import io.norveno.app.utils.BindableViewHolder

@Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")

internal open class PagingViewHolder(parent: ViewGroup,
                            @LayoutRes layout_id: Int
): BindableViewHolder<ListItem>(parent, layout_id) {
    /**
     * Ignores the item it is given and always passes LoadingItem, so subclasses only ever see the
     * loading row.
     */
    final override fun onBind(item: ListItem, position: Int, payload: Any) {
        this.bind(LoadingItem, position, payload)
    }
    /**
     * Placeholder binds draw nothing on the paging row.
     */
    override fun resetViews(position: Int, payload: Any) { }

    /** Called with the loading item on every bind; subclasses override it to fill their layout. */
    open fun bind(item: LoadingItem, position: Int, payload: Any) { }
}
