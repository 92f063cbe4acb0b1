/*
 * Chooses the row layout resource for each kind of conversation list.
 */
package app.conversation.list

import androidx.annotation.LayoutRes
import io.norveno.app.R

internal enum class ConversationListType constructor(@LayoutRes val layoutResId: Int) {
    APP_CONVERSATION_LIST(R.layout.li_conversation),
    USER_CONVERSATION_LIST(R.layout.li_conversation_userinfo)
}
