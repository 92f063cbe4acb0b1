/*
 * Content state read by StatefulItemList: no rows, an empty placeholder, or items.
 */
package app.conversation.list

internal enum class ListState {
    NOT_SET,
    EMPTY,
    ITEMS
}
