/*
 * Adapts a one-argument row builder to two arguments by ignoring the Unit second argument.
 */
package io.norveno.app.models

internal class AddNoValueRowFactory(private val toRow: (String) -> UserInfos.Row) : Function2<String, Unit, UserInfos.Row> {
    override fun invoke(label: String, ignored: Unit): UserInfos.Row = toRow(label)
}
