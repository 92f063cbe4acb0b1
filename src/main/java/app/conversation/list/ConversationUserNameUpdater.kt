package app.conversation.list

import io.norveno.app.models.Conversation
import io.norveno.app.utils.BindableViewHolder

/**
 * Returns null when the name is unchanged or there is no user, and a full update after renaming
 * (the name view is bound only on full updates).
 */
internal class ConversationUserNameUpdater(private val newName: String) : (Conversation)->Any? {
    override fun invoke(conversation: Conversation): Any? {
        return conversation.user?.let { user ->
            if(user.name == this.newName) {
                null
            }
            else {
                user.name = this.newName
                BindableViewHolder.fullUpdatePayload
            }
        }
    }
}
