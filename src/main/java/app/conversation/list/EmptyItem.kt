/*
 * Singleton row for an empty list, with id and view type -1.
 */
package app.conversation.list

object EmptyItem : ListItem {
    private const val ID: Long = -1L
    private const val VIEW_TYPE: Int = -1

    override val viewType: Int get() = VIEW_TYPE
    override val id: Long get() = ID
}
