/*
 * Binds one Inbox to a li_inbox_scroller row showing a circular image, a label and a count.
 * resetViews hides all three views and onBind fills them and shows them again. Clicking a row
 * selects its inbox through the weakly held InboxView, or collapses the scroller when the row has
 * no model.
 */
package app.inbox.scroller

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.models.Inbox
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.dpToPx
import java.lang.ref.WeakReference

internal class InboxViewHolder(parent: ViewGroup, private val wkInboxView: WeakReference<InboxView>): BindableViewHolder<Inbox>(parent, R.layout.li_inbox_scroller) {

    init {
        // One shared handler serves every holder; it reaches the right InboxView through the
        // holder it is given.
        this.setItemClickListener(BindClickHandler)
    }

    override fun resetViews(index: Int, payload: Any) {
        this.itemView.findViewById<ImageView>(ViewIds.li_inbox_scroller__icon).visibility = View.GONE
        this.itemView.findViewById<TextView>(ViewIds.li_inbox_scroller__label).visibility = View.GONE
        this.itemView.findViewById<TextView>(ViewIds.li_inbox_scroller__count).visibility = View.GONE
    }

    override fun onBind(item: Inbox, index: Int, payload: Any) {
        this.itemView.run {
            val context = this.context
            // The same 36dp size in pixels picks the image URL and sets the load size.
            MediaLoaderUtils.loadCircularImage(context, item.getImageUrl(dpToPx(36)), this.findViewById(ViewIds.li_inbox_scroller__icon), item.imagePlaceholder, dpToPx(36), item.assignerType.isAccount)
            this.findViewById<TextView>(ViewIds.li_inbox_scroller__label).text = item.inboxLabel
            this.findViewById<TextView>(ViewIds.li_inbox_scroller__count).text = item.count.toString()
            // Undo a previous resetViews on this recycled holder.
            this.findViewById<ImageView>(ViewIds.li_inbox_scroller__icon).visibility = View.VISIBLE
            this.findViewById<TextView>(ViewIds.li_inbox_scroller__label).visibility = View.VISIBLE
            this.findViewById<TextView>(ViewIds.li_inbox_scroller__count).visibility = View.VISIBLE
        }
    }

    /**
     * As an object it has no holder fields of its own, so it casts the holder back to
     * InboxViewHolder; a holder of any other type does nothing.
     */
    private object BindClickHandler: Function2<BindableViewHolder<Inbox>, Inbox?, Unit> {
        override fun invoke(holder: BindableViewHolder<Inbox>, model: Inbox?) {
            // A click with no bound model just collapses the scroller instead of selecting.
            if(model != null) {
                (holder as? InboxViewHolder)?.wkInboxView?.get()?.selectInbox(model)
            } else {
                (holder as? InboxViewHolder)?.wkInboxView?.get()?.collapseScroller()
            }
        }
    }
}
