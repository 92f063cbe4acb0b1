/*
 * Collapses the scroller of any open conversation detail, shows the user search section, then pops
 * the navigator's back stack for the activity.
 */
package io.norveno.app.activity

import app.navigation.ConversationNavigator

internal object OpenPeopleAction : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        activity.getConversationsFragment()?.getDetailController()?.collapseScroller()
        activity.showUserSearch()
        ConversationNavigator.popBackStackTo(activity)
    }
}
