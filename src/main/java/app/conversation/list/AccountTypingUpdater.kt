/*
 * Builds the account typing status for a matched conversation, with no finish callback, and
 * returns 1 only while userTyping is false, otherwise null.
 */
package app.conversation.list

import io.norveno.app.models.Conversation
import io.norveno.app.utils.ActivityUtils

internal class AccountTypingUpdater(private val typing: Boolean, private val name: String?) : (Conversation)->Int? {
    override fun invoke(conversation: Conversation): Int? {
        conversation.accountTyping = ActivityUtils.buildTypingStatus(isTyping = this.typing, writerName = this.name, callbackAtFinish = null)
        return when(conversation.userTyping) {
            false -> 1
            else -> null
        }
    }
}
