/*
 * Builds a first-level FString row, unlike the second-level rows from SessionStringRowFactory.
 */
package io.norveno.app.models

internal object StringRowCreator : Function2<String, String, UserInfos.Row> {
    override fun invoke(label: String, value: String): UserInfos.Row = UserInfos.Row.Level.First.FString(label, value)
}
