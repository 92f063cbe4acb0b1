/*
 * Matches the given user's conversations, so updateUserName renames that user in each of them.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class UserIdMatcher(private val userId: Long) : (Conversation)->Boolean {
    override fun invoke(conversation: Conversation): Boolean {
        return (conversation.userId == this.userId)
    }
}
