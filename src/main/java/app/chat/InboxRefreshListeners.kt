package app.chat

import android.os.Handler
import android.os.Looper

/**
 * Listeners told that the inboxes were refreshed; the flag is true when the current inbox changed.
 */
internal object InboxRefreshListeners : ArrayList<(Boolean) -> Unit>(1) {

    fun dispatch(changedInbox: Boolean) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized(InboxRefreshListeners) {
                InboxRefreshListeners.toList().forEach { listener -> listener.invoke(changedInbox) }
            }
        }
        else {
            Handler(Looper.getMainLooper()).post {
                InboxRefreshListeners.dispatch(changedInbox)
            }
        }
    }
}
