/*
 * Returns true for an inbox only when both its id and its assigner type equal the given ones.
 */
package app.chat.conversation

import io.norveno.app.models.Inbox

internal class InboxMatchPredicate(
        private val inboxId: Long,
        private val assignerType: Inbox.AssignerType): Function1<Inbox, Boolean> {
    override fun invoke(item: Inbox): Boolean = item.id == inboxId && item.assignerType == assignerType
}
