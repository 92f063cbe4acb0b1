package app.conversation.list

import io.norveno.app.models.Conversation

/**
 * Returns null when the name is unchanged or there is no user, and 1 after renaming.
 */
internal class ConversationUserNameUpdater(private val newName: String) : (Conversation)->Int? {
    override fun invoke(conversation: Conversation): Int? {
        return conversation.user?.let { user ->
            if(user.name == this.newName) {
                null
            }
            else {
                user.name = this.newName
                1
            }
        }
    }
}
