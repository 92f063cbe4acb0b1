/*
 * Matches conversations whose user id equals the given id; removeUser removes every match.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class UserIdFilter(private val userId: Long) : (Conversation)->Boolean {
    override fun invoke(conversation: Conversation): Boolean {
        return (conversation.userId == this.userId)
    }
}
