/*
 * Shows the conversations section of a MainActivity, then asks ConversationNavigator to pop its
 * back stack for that activity.
 */
package io.norveno.app.activity

import app.navigation.ConversationNavigator

internal object OpenConversationsAction : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        activity.showConversations()
        ConversationNavigator.popBackStackTo(activity)
    }
}
