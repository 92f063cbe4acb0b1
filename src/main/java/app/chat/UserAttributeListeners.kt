/*
 * Shared registry of callbacks for user attribute changes. dispatch passes all six values to a
 * locked snapshot of the list, while replace and unregister edit the list under the same lock.
 */
package app.chat

import io.norveno.app.utils.ActivityUtils
import io.norveno.app.models.UserInfos
import org.json.JSONObject

/**
 * Listeners told of the websocket "attribute:set" event: user id, changed by the user, attribute
 * name, value, cast and the user data.
 */
internal object UserAttributeListeners : ArrayList<(Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit>(3) {

    fun dispatch(userId: Long, changedByUser: Boolean, attributeName: String, attributeValue: Any?, cast: UserInfos.Cast, userData: JSONObject) {
        // Off-main-thread calls are re-posted, so listeners are always invoked on the main thread.
        ActivityUtils.runOnMainThread {
            synchronized(UserAttributeListeners) {
                // Every listener receives the same userData JSONObject, so a change one listener
                // makes to it is seen by the next.
                UserAttributeListeners.toList().forEach { listener -> listener.invoke(userId, changedByUser, attributeName, attributeValue, cast, userData) }
            }
        }
    }

    /**
     * Removes [replaced] (if any), registers [listener] and returns it.
     */
    fun replace(listener: (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit,
                replaced: ((Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit)?): (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit {
        synchronized(UserAttributeListeners) {
            // remove matches lambdas by identity, so replaced must be the exact instance an
            // earlier replace returned.
            UserAttributeListeners.remove(replaced)
            UserAttributeListeners.add(listener)
        }
        return listener
    }

    /**
     * Removes [listener] (if any) and always returns null, so the caller can clear its reference.
     */
    fun unregister(listener: ((Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit)?): Nothing? {
        // Declared Nothing? because null is the only value it returns.
        synchronized(UserAttributeListeners) {
            UserAttributeListeners.remove(listener)
        }
        return null
    }
}
