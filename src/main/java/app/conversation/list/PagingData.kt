/*
 * Immutable pair of a conversation id and a last-date value.
 */
package app.conversation.list

data class PagingData(
    val conversationId: Long,
    val lastDate: Long
)
