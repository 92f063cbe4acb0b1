package app.chat

import android.os.Handler
import android.os.Looper

internal object SeenListeners : ArrayList<(Long, Long, Long) -> Unit>(1) {

    fun dispatchSeen(conversationMessageId: Long, userId: Long, seenTimestamp: Long) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (size != 0) {
                // Holding the lock keeps replace and unregister on other threads from
                // changing the list during iteration.
                synchronized(SeenListeners) {
                    SeenListeners.forEach { listener: (Long, Long, Long) -> Unit ->
                        listener.invoke(conversationMessageId, userId, seenTimestamp)
                    }
                }
            }
        }
        else {
            Handler(Looper.getMainLooper()).post {
                SeenListeners.dispatchSeen(conversationMessageId, userId, seenTimestamp)
            }
        }
    }

    /**
     * Removes [replaced] (if any), registers [onSeen] and returns it.
     */
    fun replace(onSeen: (Long, Long, Long) -> Unit,
                    replaced: ((Long, Long, Long) -> Unit)?): (Long, Long, Long) -> Unit {
        synchronized(SeenListeners) {
            // A null or unregistered [replaced] leaves the list unchanged.
            SeenListeners.remove(replaced)
            SeenListeners.add(onSeen)
        }
        return onSeen
    }

    /**
     * Removes [listener] (if any) and always returns null, so the caller can clear its reference.
     */
    fun unregister(listener: ((Long, Long, Long) -> Unit)?): ((Long, Long, Long) -> Unit)? {
        synchronized(SeenListeners) {
            SeenListeners.remove(listener)
        }
        return null
    }
}
