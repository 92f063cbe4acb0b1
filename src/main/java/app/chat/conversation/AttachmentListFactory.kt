/*
 * Creates a new, empty ArrayList of attachments with initial capacity 1 on each call.
 */
package app.chat.conversation

import io.norveno.app.models.ChatMessage

internal object AttachmentListFactory: Function0<ArrayList<ChatMessage.Attachment>> {
    override fun invoke(): ArrayList<ChatMessage.Attachment> = ArrayList(1)
}
