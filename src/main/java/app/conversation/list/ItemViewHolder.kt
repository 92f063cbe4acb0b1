/*
 * Typed base holder: the final onBind casts each ListItem to ITEM and forwards it to bindItem, so
 * subclasses implement only bindItem with their concrete item type.
 */
package app.conversation.list

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import io.norveno.app.utils.BindableViewHolder

internal abstract class ItemViewHolder<ITEM: ListItem>(parent: ViewGroup, @LayoutRes layoutResId: Int) :
    BindableViewHolder<ListItem>(parent, layoutResId) {

    abstract fun bindItem(item: ITEM, position: Int, payload: Any)

    final override fun onBind(item: ListItem, position: Int, payload: Any) {
        bindItem(item = item as ITEM, position = position, payload = payload)
    }
}
