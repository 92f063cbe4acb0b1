/*
 * Shared registry of (id, flag) callbacks. replace and unregister edit it under the object's own
 * lock, and dispatch reads a locked snapshot of it.
 */
package app.chat

import io.norveno.app.utils.ActivityUtils

/**
 * Listeners told of an id and a flag (a user's blocked state).
 */
internal object LongBoolListeners : ArrayList<(Long, Boolean) -> Unit>(1) {

    fun dispatch(id: Long, value: Boolean) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        ActivityUtils.runOnMainThread {
            synchronized(LongBoolListeners) {
                // The copy lets a listener replace or unregister itself mid-loop without a
                // ConcurrentModificationException, because the lock is re-entrant on the same
                // thread.
                LongBoolListeners.toList().forEach { listener -> listener.invoke(id, value) }
            }
        }
    }

    /**
     * Removes [last] (if any), registers [listener] and returns it.
     */
    fun replace(listener: (Long, Boolean) -> Unit, last: ((Long, Boolean) -> Unit)?): (Long, Boolean) -> Unit {
        synchronized(LongBoolListeners) {
            // Removal and addition share one lock, so a dispatch sees the old listener or the new
            // one, never both. Lambdas match by identity, so last must be the very instance that
            // replace returned.
            LongBoolListeners.remove(last)
            LongBoolListeners.add(listener)
        }
        return listener
    }

    /**
     * Removes [listener] (if any) and always returns null, so the caller can clear its reference.
     */
    fun unregister(listener: ((Long, Boolean) -> Unit)?): ((Long, Boolean) -> Unit)? {
        synchronized(LongBoolListeners) {
            LongBoolListeners.remove(listener)
        }
        return null
    }
}
