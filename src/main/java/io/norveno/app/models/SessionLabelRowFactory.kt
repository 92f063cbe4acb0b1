/*
 * Builds a first-level Label row from the label text alone.
 */
package io.norveno.app.models

internal object SessionLabelRowFactory : Function1<String, UserInfos.Row> {
    override fun invoke(label: String): UserInfos.Row = UserInfos.Row.Level.First.Label(label)
}
