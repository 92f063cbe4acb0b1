/*
 * Yields a conversation's user id, used to collect the users to unsubscribe.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal object UserIdSelector : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.userId
    }
}
