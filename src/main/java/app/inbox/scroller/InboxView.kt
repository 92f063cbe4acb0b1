/*
 * Coordinates the inbox chooser header, the InboxScroller and the conversations fragment.
 * Selecting an inbox, collapsing or toggling the scroller each end by refreshing the header. As a
 * (Boolean)->Unit it receives state-change callbacks, refreshing the inbox first when
 * savingSkipped is true and then reloading the scroller list. The fragment is held weakly, so its
 * steps are skipped once it is gone.
 */
package app.inbox.scroller

import android.view.View
import androidx.annotation.UiThread
import app.conversation.list.ConversationsFragment
import app.navigation.ConversationNavigator
import io.norveno.app.models.Inbox
import io.norveno.app.models.Session
import io.norveno.app.utils.AnalyticsTracker
import io.norveno.app.utils.doOnUiThread
import io.norveno.app.utils.toWeakReference

internal class InboxView(fragment: ConversationsFragment, root: View): (Boolean)->Unit {
    private val fragmentRef = fragment.toWeakReference()
    private val header: InboxChooserHolder = InboxChooserHolder(root, this)
    private val scroller: InboxScroller = InboxScroller(root, this)

    init {
        this.updateHeader()
    }
    /**
     * Pops the back stack for the fragment's activity before reloading conversations; nothing but
     * the header runs if the fragment is gone or detached.
     */
    private fun refreshInbox() {
        this.updateHeader()
        this.fragmentRef.get()?.let { fragment ->
            fragment.activity?.also { ConversationNavigator.popBackStackTo(it) }
            fragment.reloadConversations()
        }
    }

    fun selectInbox(inbox: Inbox) {
        // Nothing happens when setCurrentInbox returns false.
        if (Session.setCurrentInbox(inbox)) {
            this.collapseScroller()
            AnalyticsTracker.logChangedInbox(header.root.context)
            this.refreshInbox()
        }
    }

    internal fun collapseScroller(): Boolean {
        // The header is redrawn only when collapse really changed the state.
        return if (scroller.collapse()) {
            this.updateHeader()
            true
        } else {
            false
        }
    }

    override fun invoke(savingSkipped: Boolean) {
        this.onStateChanged(savingSkipped)
    }

    fun getScrollState(): InboxScroller.ScrollState = scroller.getState()

    @UiThread internal fun updateHeader() { this.header.updateInboxChooser() }

    /**
     * Both branches run on the UI thread because the fragment and adapter are touched.
     */
    internal fun onStateChanged(savingSkipped: Boolean) {
        doOnUiThread {
            if(savingSkipped) {
                this.refreshInbox()
            }
            scroller.updateInboxes()
        }
    }

    @UiThread
    fun toggleScroller() {
        // EXPANDED: collapse returns true and expand is skipped; COLLAPSED: collapse returns
        // false, then expand runs but may still refuse.
        if (!this.scroller.collapse()) {
            this.scroller.expand()
        }
        this.updateHeader()
    }

}
