/*
 * Builds a second-level FString row from a label and a String.
 */
package io.norveno.app.models

internal object SessionStringRowFactory : Function2<String, String, UserInfos.Row> {
    override fun invoke(label: String, value: String): UserInfos.Row = UserInfos.Row.Level.Second.FString(label, value)
}
