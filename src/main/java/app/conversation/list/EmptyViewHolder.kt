/*
 * Shows the empty-list placeholder and, on each full update, puts a random picture above its text,
 * never the same one twice in a row for this holder.
 */
package app.conversation.list

import android.view.ViewGroup
import android.widget.TextView
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.BindableViewHolder

@Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")
internal class EmptyViewHolder(parent: ViewGroup): PlaceholderViewHolder(parent, R.layout.li_conversation_noconv) {

    override fun bindPlaceholder(item: EmptyItem, position: Int, payload: Any) {

        // Partial payloads leave the current picture in place; only a full update redraws it.
        if (payload == BindableViewHolder.fullUpdatePayload) {
            // Pick a random image different from the one shown before
            var img: Int
            do {
                img = ActivityUtils.randomItem(relaxImages)
            } while (img == this.previousImage)
            this.previousImage = img
            // The picture goes in the top drawable slot, and nothing happens if the layout has no
            // relax view.
            this.itemView.findViewById<TextView?>(ViewIds.relax)?.setCompoundDrawablesWithIntrinsicBounds(0, img, 0, 0)
        }

    }

    override fun resetViews(position: Int, payload: Any) { }

    companion object {
        private val relaxImages = arrayOf(R.drawable.pic_relax0_80dp, R.drawable.pic_relax1_80dp, R.drawable.pic_relax2_80dp,
                R.drawable.pic_relax3_80dp, R.drawable.pic_relax4_80dp, R.drawable.pic_relax5_80dp,
                R.drawable.pic_relax6_80dp)
    }

    private var previousImage: Int = 0
}
