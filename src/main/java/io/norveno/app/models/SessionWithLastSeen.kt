/*
 * Holds one root map and, for each session type, returns that type's toMapWithLastSeen result on
 * it: a type-and-date pair, or null.
 */
package io.norveno.app.models

import com.google.gson.internal.LinkedTreeMap
import java.util.Date

internal class SessionWithLastSeen(private val root: LinkedTreeMap<*,*>): Function1<UserInfos.SessionType,Pair<UserInfos.SessionType, Date>?> {
    override fun invoke(sessionType: UserInfos.SessionType): Pair<UserInfos.SessionType, Date>? = sessionType.toMapWithLastSeen(root)
}
