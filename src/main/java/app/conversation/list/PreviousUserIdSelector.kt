/*
 * Stateless function object mapping a conversation to its userId, so one shared instance serves
 * every caller.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

/**
 * Reads the user id of each conversation listed before a refresh.
 */
internal object PreviousUserIdSelector : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.userId
    }
}
