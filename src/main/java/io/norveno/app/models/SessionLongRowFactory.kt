/*
 * Builds a second-level FLong row from a label and a Long.
 */
package io.norveno.app.models

internal object SessionLongRowFactory : Function2<String, Long, UserInfos.Row> {
    override fun invoke(label: String, value: Long): UserInfos.Row = UserInfos.Row.Level.Second.FLong(label, value)
}
