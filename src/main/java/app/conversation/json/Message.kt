/*
 * Gives the shape of a parsed message: Message as a marker, Data beneath it, and Impl holding the
 * read-only fields.
 */
package app.conversation.json

import io.norveno.app.models.ChatMessage

/**
 * A message as parseMessage reads it from a messages JSON object.
 */
interface Message {
    interface Data : Message {
        /**
         * Impl is a plain class, not a data class, so two instances with equal fields are still
         * unequal and it has no copy().
         */
        class Impl(
            val userId: Long,
            val accountId: Long,
            val accountName: String?,
            val conversationMessageId: Long,
            val conversationId: Long,
            val content: String,
            val attachments: Array<ChatMessage.Attachment>,
            val abstract: CharSequence,
            val sentDateInt: Long,
            val seenDateInt: Long,
            val richMailLink: String?,
            val isDiscarded: Boolean
        ) : Data
    }
}
