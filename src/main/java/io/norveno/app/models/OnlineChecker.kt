/*
 * Tracks which user ids have presence subscribers, keeps each one's online flag, and runs the
 * registered callbacks when that flag flips. A single LongSparseArray maps each user id to its
 * callback list and also serves as the lock for every read and write. subscribe and unsubscribe
 * edit that map and tell Ws which ids to start or stop following, while onPresenceChange applies
 * incoming updates.
 */
package io.norveno.app.models

import androidx.collection.LongSparseArray

internal class OnlineChecker {
    /**
     * Holds one user's callbacks plus the last known online state; only the single-element add can
     * store a callback, since the other add overloads do nothing.
     */
    private class UserPresence : ArrayList<() -> Unit>(3) {
        internal var online = false
        // The same callback instance is never stored twice
        override fun add(element: () -> Unit) = asSequence().any { it === element }.not() && super.add(element)
        override fun addAll(elements: Collection<() -> Unit>) = false
        override fun add(index: Int, element: () -> Unit) { }
        override fun addAll(index: Int, elements: Collection<() -> Unit>): Boolean = false
    }

    private val userPresences = LongSparseArray<UserPresence>()

    /**
     * Ids with no subscription read as offline.
     */
    fun isUserOnline(id:Long):Boolean = synchronized(userPresences) { userPresences[id]?.online == true }

    fun onPresenceChange(goingOnline: LongArray?, goingOffline: LongArray?) {
        if(goingOnline?:goingOffline != null) {
            // Only users whose flag actually changes contribute callbacks, and distinct runs a
            // callback shared by several changed users once, e.g. callback c on users 1 and 2 both
            // going online runs c once. Unknown ids are ignored and callbacks run while the lock
            // is held.
            synchronized(userPresences) {
                ((goingOnline?.asSequence()?.mapNotNull { userPresences[it] }?.filter { it.online.not() }?.onEach { it.online = true }?:emptySequence<UserPresence>()) +
                        (goingOffline?.asSequence()?.mapNotNull { userPresences[it] }?.filter { it.online }?.onEach { it.online = false }?:emptySequence()))
                        .flatMap { it.asSequence() }.distinct().forEach { a -> a() }
            }
        }
    }

    /**
     * Resends every stored id with the flag set to true.
     */
    fun refreshAllSubscriptions() =
            Ws.sendSubscribePresence(synchronized(userPresences) { (0 until userPresences.size()).map { userPresences.keyAt(it)}.toLongArray() }, true)

    fun subscribe(userIds: LongArray, callback: () -> Unit, unsubscribe: LongArray? = null) {
        // Sorts the caller's array in place, which the contentEquals check below relies on.
        userIds.sort()
        if(unsubscribe == null || unsubscribe.isEmpty()) {
            // Returns only the ids that had no subscription yet
            Ws.sendSubscribePresence(synchronized(this.userPresences) {
                userIds.asSequence().filter { it != NO_ID }.distinct().mapNotNull { user_id ->
                    val presence = this.userPresences[user_id]
                    if (presence == null) {
                        this.userPresences.put(user_id, UserPresence().apply { add(callback) })
                        user_id
                    } else {
                        presence.add(callback)
                        null
                    }
                }.toList().toLongArray()
            }, false)
        } else {
            unsubscribe.sort()
            // Identical lists change nothing; otherwise ids in both keep the callback, e.g. old
            // [1,2] and new [2,3] drop it from 1 (removing 1 if empty) and add it to 3.
            if(userIds.contentEquals(unsubscribe).not()) {
                synchronized(this.userPresences) {
                    unsubscribe.asSequence().filter { it != NO_ID && userIds.contains(it).not() }.distinct().forEach { oldSubscription ->
                        this.userPresences[oldSubscription]?.let {oldUserPresences ->
                            oldUserPresences.remove(callback)
                            if(oldUserPresences.size == 0) this.userPresences.remove(oldSubscription)
                        }
                    }
                    userIds.asSequence().filter { it != NO_ID && unsubscribe.contains(it).not() }.distinct().forEach {
                        this.userPresences[it]?.add(callback) ?: run {
                            this.userPresences.put(it, UserPresence().apply { add(callback) })
                        }
                    }
                }
                // Runs outside the lock and sends the whole stored set, not just the difference.
                this.refreshAllSubscriptions()
            }
        }
    }

    // Sends only the ids that have no callbacks left
    fun unsubscribe(userIds: LongArray, callback: () -> Unit) =
        Ws.sendUnSubscribePresence(synchronized(this.userPresences) {
            userIds.asSequence().filter { it != NO_ID }.mapNotNull { userId ->
                this.userPresences[userId]?.let { presence ->
                    presence.remove(callback)
                    if (presence.size == 0) {
                        this.userPresences.remove(userId)
                        userId
                    } else null
                }
            }.toList().toLongArray()
        })
}
