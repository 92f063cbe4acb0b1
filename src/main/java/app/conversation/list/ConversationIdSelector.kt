/*
 * Yields a conversation's id, the key the adapter uses to drop duplicates.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal object ConversationIdSelector : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.id
    }
}
