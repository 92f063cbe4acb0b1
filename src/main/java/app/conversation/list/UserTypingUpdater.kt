/*
 * Stores the new userTyping value and returns 1 only when it differs from the old one; an
 * unchanged value gives null.
 */
package app.conversation.list

import io.norveno.app.models.Conversation

internal class UserTypingUpdater(private val typing: Boolean) : (Conversation)->Int? {
    override fun invoke(conversation: Conversation): Int? {
        return when {
            conversation.userTyping != this.typing -> {
                conversation.userTyping = this.typing
                1
            }
            else -> null
        }
    }
}
