/*
 * Yields a conversation's user id; setConversations uses it to collect the users to subscribe.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal object UserIdExtractor : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.userId
    }
}
