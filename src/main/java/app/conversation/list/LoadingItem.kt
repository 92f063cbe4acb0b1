/*
 * Singleton loader row that follows the content while updating; id and type are -2.
 */
package app.conversation.list

internal object LoadingItem: ListItem {
    private const val ID: Long = -2L
    private const val VIEW_TYPE: Int = -2

    override val viewType: Int get() = VIEW_TYPE
    override val id: Long get() = ID
}
