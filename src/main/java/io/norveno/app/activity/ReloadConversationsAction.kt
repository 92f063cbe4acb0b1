/*
 * Callback, passed when a deep link is opened, that reloads the given conversations fragment's
 * list.
 */
package io.norveno.app.activity

import app.conversation.list.ConversationsFragment

internal object ReloadConversationsAction : (ConversationsFragment) -> Unit {
    override fun invoke(fragment: ConversationsFragment) {
        fragment.reloadConversations()
    }
}
