/*
 * Creates a ConversationViewHolder with the stored layout type for each new row, and ignores the
 * viewType argument.
 */
package app.conversation.list

import android.view.ViewGroup
import io.norveno.app.models.Conversation

internal class ConversationViewHolderCreator(val conversationListItemLayout: ConversationListType) : (ViewGroup, Int)->ItemViewHolder<Conversation> {
    override fun invoke(parent: ViewGroup, viewType: Int): ItemViewHolder<Conversation> {
        return ConversationViewHolder(parent, conversationListItemLayout)
    }
}
