/*
 * Yields a conversation's lastDate, the sort key given to the adapter.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal object LastDateSelector : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.lastDate
    }
}
