/*
 * Matches a conversation only when both its id and its user id equal the given values;
 * setUserTyping uses it.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class ConversationUserMatcher(private val conversationId: Long, private val userId: Long) : (Conversation)->Boolean {
    override fun invoke(conversation: Conversation): Boolean {
        return (conversation.id == this.conversationId && conversation.userId == this.userId)
    }
}
