/*
 * Matches conversations whose id equals the given id, so removeConversation removes every match.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class ConversationIdFilter(private val conversationId: Long) : (Conversation)->Boolean {
    override fun invoke(conversation: Conversation): Boolean {
        return (conversation.id == this.conversationId)
    }
}
