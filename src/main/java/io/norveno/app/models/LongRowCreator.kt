/*
 * Builds a first-level FLong row from a label and a Long.
 */
package io.norveno.app.models

internal object LongRowCreator : Function2<String, Long, UserInfos.Row> {
    override fun invoke(label: String, value: Long): UserInfos.Row = UserInfos.Row.Level.First.FLong(label, value)
}
