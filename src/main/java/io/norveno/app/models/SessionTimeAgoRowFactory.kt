/*
 * Builds a second-level FTimeAgo row that pairs a label with the given Date.
 */
package io.norveno.app.models

import java.util.Date

internal object SessionTimeAgoRowFactory : Function2<String, Date, UserInfos.Row> {
    override fun invoke(label: String, date: Date): UserInfos.Row = UserInfos.Row.Level.Second.FTimeAgo(label, date)
}
