package app.conversation.list

import io.norveno.app.models.Conversation

/**
 * Returns the user id of any conversation, whether or not that user is typing.
 */
internal object TypingUserIdSelector : (Conversation)->Long {
    override fun invoke(conversation: Conversation): Long {
        return conversation.userId
    }
}
