/*
 * Base for placeholder rows: the final onBind ignores the item it is given and always passes
 * EmptyItem, so subclasses can rely only on position and payload.
 */
package app.conversation.list

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import io.norveno.app.utils.BindableViewHolder

internal abstract class PlaceholderViewHolder(parent: ViewGroup, @LayoutRes layoutResId: Int) :
    BindableViewHolder<ListItem>(parent, layoutResId) {

    abstract fun bindPlaceholder(@Suppress("UNUSED_PARAMETER") item: EmptyItem, position: Int, payload: Any)

    final override fun onBind(item: ListItem, position: Int, payload: Any) { bindPlaceholder(item = EmptyItem, position = position, payload = payload) }
}
