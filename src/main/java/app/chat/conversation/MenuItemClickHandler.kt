/*
 * Handles the chat screen's menu items. It returns true for items it acts on itself: sharing the
 * conversation link, marking as done, going back to the inbox, or, for any other id, assigning the
 * conversation to an inbox built from the item. It returns false for the container and assign-to
 * entries, and when the fragment has been released.
 */
package app.chat.conversation

import android.content.Intent
import android.view.MenuItem
import io.norveno.app.R
import io.norveno.app.models.Inbox
import io.norveno.app.utils.AnalyticsTracker
import java.lang.ref.WeakReference

internal class MenuItemClickHandler(private val reference: WeakReference<ChatFragment>): (MenuItem) -> Boolean {
    override operator fun invoke(item: MenuItem): Boolean = onMenuItemClick(item)

    fun onMenuItemClick(item: MenuItem): Boolean {
        reference.get()?.let { chatFragment ->
            return when (item.itemId) {
                R.id.menu_container -> false
                // The chooser starts only when both a user name and a non-empty link exist. The
                // item counts as handled either way, and any exception from startActivity is
                // swallowed.
                R.id.menu_action_share_ticket_link -> {
                    val userName: String? = chatFragment.conversation?.getUserName(chatFragment.resources)
                    val conversationlink: String? = chatFragment.conversation?.conversationUrl
                    if(userName != null && conversationlink != null && conversationlink.isNotEmpty()) {
                        try {
                            chatFragment.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, chatFragment.getString(R.string.share_title__norveno_ticket_with_, userName))
                                    .putExtra(Intent.EXTRA_TEXT, conversationlink), chatFragment.getString(R.string.share_ticket_link_with_)))
                        } catch (e: Exception) {}
                    }
                    true
                }
                R.id.menu_action_assign_to ->  false

                R.id.menu_action_mark_as_done -> {
                    chatFragment.markAsDone();true
                }
                R.id.menu_action_back_to_inbox -> {
                    chatFragment.backToInbox();true
                }
                else -> {
                    // Any id not matched above is taken as an inbox choice built by Inbox(item),
                    // and the assignment is then logged to analytics.
                    chatFragment.assign(Inbox(item))
                    AnalyticsTracker.logConversationAssigned(chatFragment.requireContext())
                    true
                }
            }
        }
        return false
    }
}
