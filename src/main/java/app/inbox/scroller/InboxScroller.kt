/*
 * Shows or hides the inbox list by setting the height of a frame layout to zero or to match its
 * parent, with a lock and a tracked ScrollState guarding each change. Clicking that layout asks
 * the weakly held InboxView to collapse the scroller. The RecyclerView's InboxAdapter is filled
 * from Session.inboxes at construction and again on each updateInboxes call.
 */
package app.inbox.scroller

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.models.Session
import io.norveno.app.utils.doOnUiThread
import io.norveno.app.utils.toWeakReference
import java.lang.ref.WeakReference

internal class InboxScroller(root: View, inboxView: InboxView) {
    /**
     * Empty array used only as the monitor for collapse and expand, so the state check and the
     * height change happen as one step.
     */
    private val lock = arrayOf<Any>()

    private val layout: View = root.findViewById<FrameLayout>(ViewIds.inbox_scroller__rv_layout).apply {
        setOnClickListener(ClickListener(inboxView.toWeakReference()))
    }
    /**
     * Starts as COLLAPSED without touching the layout height, so collapse() returns false until
     * expand() has run once.
     */
    private var state = ScrollState.COLLAPSED

    private val recyclerView: RecyclerView = root.findViewById<RecyclerView>(ViewIds.inbox_scroller__rv).apply {
        this.adapter = InboxAdapter(inboxView)
    }

    /**
     * Each state carries its arrow drawable; COLLAPSED and UNDEFINED use the same one.
     */
    enum class ScrollState(@DrawableRes val iconRes: Int) {
        EXPANDED(R.drawable.ic_arrow_drop_down_white_24dp),
        COLLAPSED(R.drawable.ic_arrow_drop_down_white_alpha9e_24dp),
        UNDEFINED(R.drawable.ic_arrow_drop_down_white_alpha9e_24dp)
    }

    init {
        this.updateInboxes()
    }

    /**
     * Returns true only when the state actually changed, which InboxView uses to decide whether to
     * redraw the header.
     */
    internal fun collapse(): Boolean = synchronized(this.lock) {
        if (this.state != ScrollState.COLLAPSED) {
            // Assigning layoutParams back, rather than only changing the height, makes the view
            // request a new layout.
            this.layout.layoutParams = this.layout.layoutParams.apply { this.height = 0 }
            this.state = ScrollState.COLLAPSED
            true
        } else {
            false
        }
    }

    internal fun expand(): Boolean = synchronized(this.lock) {
        // Expansion is refused while the current session is changing app; a null session does not
        // block it, since only true does.
        if (this.state != ScrollState.EXPANDED && Session.current?.changingApp != true) {
            this.layout.layoutParams = this.layout.layoutParams.apply { this.height = ViewGroup.LayoutParams.MATCH_PARENT }
            this.state = ScrollState.EXPANDED
            true
        } else {
            false
        }
    }

    internal fun getState(): ScrollState = this.state

    internal fun updateInboxes() {
        // The adapter is touched on the UI thread; null inboxes fall back to emptyInboxes.
        doOnUiThread {
            (this.recyclerView.adapter as? InboxAdapter)?.setInboxes(
                Session.inboxes?.toInboxesSequence()?.toList()?.toTypedArray() ?: InboxAdapter.emptyInboxes
            )
        }
    }

    /**
     * Holds InboxView weakly so the click listener on the layout does not keep it alive.
     */
    private class ClickListener(private val inboxViewRef: WeakReference<InboxView>): View.OnClickListener {
        override fun onClick(v: View) {
            this.inboxViewRef.get()?.collapseScroller()
        }
    }

}
