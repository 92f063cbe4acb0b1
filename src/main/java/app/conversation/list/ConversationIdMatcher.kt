/*
 * Matches conversations by id, so setAccountTyping updates only that conversation's account typing
 * status.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class ConversationIdMatcher(private val conversationId: Long) : (Conversation)->Boolean {
    override fun invoke(conversation: Conversation): Boolean {
        return (conversation.id == this.conversationId)
    }
}
