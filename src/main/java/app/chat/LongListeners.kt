/*
 * Shared registry of id callbacks. replace and unregister change it, and dispatch reads it, all
 * under the object's own lock.
 */
package app.chat

import io.norveno.app.utils.ActivityUtils

/**
 * Listeners told of an id (a removed user, an updated conversation).
 */
internal object LongListeners : ArrayList<(Long) -> Unit>(1) {

    fun dispatch(id: Long) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        ActivityUtils.runOnMainThread {
            synchronized(LongListeners) {
                // Snapshot first, so listeners added or removed during the loop take effect on the
                // next dispatch.
                LongListeners.toList().forEach { listener -> listener.invoke(id) }
            }
        }
    }

    /**
     * Removes [last] (if any), registers [listener] and returns it.
     */
    fun replace(listener: (Long) -> Unit, last: ((Long) -> Unit)?): (Long) -> Unit {
        synchronized(LongListeners) {
            // Passing the previous instance avoids a duplicate when a screen registers again;
            // without it, both would be called.
            LongListeners.remove(last)
            LongListeners.add(listener)
        }
        return listener
    }

    /**
     * Removes [listener] (if any) and always returns null, so the caller can clear its reference.
     */
    fun unregister(listener: ((Long) -> Unit)?): ((Long) -> Unit)? {
        synchronized(LongListeners) {
            LongListeners.remove(listener)
        }
        return null
    }
}
