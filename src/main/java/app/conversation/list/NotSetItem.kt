/*
 * Singleton fallback row for an unset state or out-of-range positions; id -3.
 */
package app.conversation.list

object NotSetItem : ListItem {
    private const val ID: Long = -3L
    private const val VIEW_TYPE: Int = -3

    override val viewType: Int get() = VIEW_TYPE
    override val id: Long get() = ID
}
