/*
 * Keeps a shared list of inbox-refresh callbacks. Any thread may call dispatch, and dispatch reads
 * the list under a lock on the object itself.
 */
package app.chat

import io.norveno.app.utils.ActivityUtils

/**
 * Listeners told that the inboxes were refreshed; the flag is true when the current inbox changed.
 */
internal object InboxRefreshListeners : ArrayList<(Boolean) -> Unit>(1) {

    fun dispatch(changedInbox: Boolean) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        ActivityUtils.runOnMainThread {
            synchronized(InboxRefreshListeners) {
                // Iterates a copy, so a listener may unregister itself during the loop.
                InboxRefreshListeners.toList().forEach { listener -> listener.invoke(changedInbox) }
            }
        }
    }
}
