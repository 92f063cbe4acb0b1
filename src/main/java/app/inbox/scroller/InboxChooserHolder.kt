/*
 * Keeps the inbox chooser header in line with Session: the current inbox's picture and label, an
 * arrow for the scroller state, and whether tapping toggles the scroller. Each updateInboxChooser
 * call builds a CachedState snapshot and compares it field by field with the last one. Only views
 * whose inputs changed are touched, and the snapshot is stored at the end. The picture loads
 * asynchronously through a view target that replaces only the start drawable. InboxView is held
 * weakly throughout.
 */
package app.inbox.scroller

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.norveno.app.R.id as ViewIds
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.MediaLoaderUtils
import java.lang.ref.WeakReference

@Suppress("NOTHING_TO_INLINE")
internal class InboxChooserHolder(val root: View, inboxView: InboxView) {

    private val inboxViewRef: WeakReference<InboxView> = ActivityUtils.weakReference(inboxView)
    /**
     * Starts with a count of 0 and an UNDEFINED scroll state, so the first full call compares
     * against this snapshot.
     */
    private var cachedState: CachedState = CachedState(0, "", "", InboxScroller.ScrollState.UNDEFINED)

    internal fun updateInboxChooser() {
        val maybeCurrentInbox = Session.currentInbox
        val maybeInboxesCount = Session.inboxes?.getInboxesCount(false)
        val maybeInboxChooser = root.findViewById<TextView?>(ViewIds.inbox_chooser)
        // If the count, the current inbox or the chooser view is missing, nothing is changed and
        // the stored snapshot stays as it was.
        if (maybeInboxesCount != null && maybeCurrentInbox != null && maybeInboxChooser != null) {
                // When the InboxView is gone, its scroll state counts as COLLAPSED.
                CachedState(maybeInboxesCount,
                        maybeCurrentInbox.getImageUrl(ActivityUtils.dp(24)),
                        maybeCurrentInbox.inboxLabel,
                        inboxViewRef.get()?.getScrollState() ?: InboxScroller.ScrollState.COLLAPSED)
                        .apply {

                            // The click area is reset only when the count changes. A count of 1
                            // disables clicks and collapses the scroller. Going from 0 or 1 to
                            // more enables toggling, so 1→3 adds the listener and 3→5 keeps the
                            // existing one.
                            if (this.inboxesCount != this@InboxChooserHolder.cachedState.inboxesCount) {
                                if (this.inboxesCount == 1) {
                                    root.findViewById<FrameLayout>(ViewIds.inbox_chooser_clickablearea).setOnClickListener(null)
                                    root.findViewById<FrameLayout>(ViewIds.inbox_chooser_clickablearea).isClickable = false
                                    this@InboxChooserHolder.inboxViewRef.get()?.collapseScroller()
                                } else if (this@InboxChooserHolder.cachedState.inboxesCount == 1 || this@InboxChooserHolder.cachedState.inboxesCount == 0) {
                                    // The listener captures the weak reference, not the InboxView
                                    // itself.
                                    this@InboxChooserHolder.inboxViewRef.also{ inboxView ->
                                    root.findViewById<FrameLayout>(ViewIds.inbox_chooser_clickablearea).setOnClickListener { inboxView.get()?.toggleScroller() }
                                    }
                                }
                            }

                            // A new image URL sets the placeholder and arrow at once, then loads
                            // the real picture.
                            if (this.inboxImageUrl != this@InboxChooserHolder.cachedState.inboxImageUrl) {
                                maybeInboxChooser.setCompoundDrawablesRelativeWithIntrinsicBounds(maybeCurrentInbox.imagePlaceholder, 0,
                                        if (this.inboxesCount == 0 || this.inboxesCount == 1) 0 else this.inboxViewStatus.iconRes, 0)
                                MediaLoaderUtils.loadBitmap(maybeInboxChooser.context, maybeCurrentInbox.getImageUrl(ActivityUtils.dp(24)), object: CustomViewTarget<TextView, Bitmap>(maybeInboxChooser){
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = this.view.let {textView ->
                                        BitmapDrawable(textView.resources, Bitmap.createScaledBitmap(resource, ActivityUtils.dp(24), ActivityUtils.dp(24), false)).let {
                                            // The bitmap is scaled to 24dp and fills the start
                                            // slot; the current end drawable at index 2 is reused
                                            // so the arrow state is kept.
                                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(it, null, textView.compoundDrawablesRelative[2], null)
                                        }
                                    }

                                    // A failed load leaves the placeholder in place.
                                    override fun onLoadFailed(errorDrawable: Drawable?) { }
                                    override fun onResourceCleared(placeholder: Drawable?) { }

                                }, maybeCurrentInbox.imagePlaceholder, ActivityUtils.dp(24), isRound = maybeCurrentInbox.assignerType.isAccount)
                            } else if (this.inboxViewStatus != this@InboxChooserHolder.cachedState.inboxViewStatus || this.inboxesCount != this@InboxChooserHolder.cachedState.inboxesCount) {
                                // Only the arrow changes; the start drawable is kept, and 0 or 1 inbox shows no arrow.
                                maybeInboxChooser.setCompoundDrawablesRelativeWithIntrinsicBounds(maybeInboxChooser.compoundDrawablesRelative[0], null,
                                        if (this.inboxesCount == 0 || this.inboxesCount == 1) null else root.context.getDrawable(this.inboxViewStatus.iconRes), null)
                            }

                            // The label is padded with one space on each side.
                            if (this.label != this@InboxChooserHolder.cachedState.label) maybeInboxChooser.text = " %s ".format(this.label)

                            // Stored last, so the next call diffs against everything applied here.
                            this@InboxChooserHolder.cachedState = this
                        }
        }
    }

    /**
     * A hand-written value type whose equals and hashCode cover the same four fields; hashCode
     * folds them in field order with multiplier 31.
     */
    private class CachedState(val inboxesCount: Int,
                              val inboxImageUrl: String,
                              val label: String,
                              val inboxViewStatus:InboxScroller.ScrollState
    ) {
        override fun equals(other: Any?): Boolean = if(this === other) true
            else other is CachedState
                    && this.inboxesCount == other.inboxesCount
                    && this.inboxImageUrl == other.inboxImageUrl
                    && this.label == other.label
                    && this.inboxViewStatus == other.inboxViewStatus

        override fun hashCode(): Int = 31.let {
            var result = this.inboxesCount
            result = it * result + this.inboxImageUrl.hashCode()
            result = it * result + this.label.hashCode()
            result = it * result + this.inboxViewStatus.hashCode()
            result
        }

        override fun toString(): String {
            return ("CachedState(inboxesCount=" + this.inboxesCount
                    + ", inboxImageUrl=" + this.inboxImageUrl
                    + ", label=" + this.label
                    + ", inboxViewStatus=" + this.inboxViewStatus
                    + ")")
        }
    }
}
