/*
 * Holds a nullable sequence of conversation messages together with a notify flag, and combines
 * batches by changing the receiver in place. Both intersectWith and mergeWith OR the two notify
 * flags, replace the receiver's messages, and return the receiver itself, so they can be chained
 * or reduced. A null messages value means the batch has no messages.
 */
package app.chat

import io.norveno.app.models.CpConversationMessage

internal class MessageBatch(notification: Boolean, messages: Sequence<CpConversationMessage>?) {
    /**
     * The sequence is lazy, so the filtering that intersectWith sets up runs only when this
     * property is iterated.
     */
    @JvmSynthetic internal var messages: Sequence<CpConversationMessage>? = messages
        private set
    private var notifiable: Boolean = notification

    constructor(notification: Boolean, messages: List<CpConversationMessage>?)
            : this(notification = notification, messages = messages?.asSequence())

    /**
     * An empty array gives a null messages value rather than an empty sequence, and the batch is
     * never notifiable.
     */
    constructor(messages: Array<CpConversationMessage>)
            : this(notification = false, messages = messages.let { if (it.isEmpty()) null else it.asSequence() })

    @JvmSynthetic internal fun isNotifiable(): Boolean {
        return this.notifiable
    }

    /**
     * Keeps only the messages whose conversation message id also appears in [other].
     */
    @JvmSynthetic internal fun intersectWith(other: MessageBatch): MessageBatch {
        // The result is notifiable if either batch was.
        this.notifiable = this.notifiable || other.notifiable
        // If either side has null messages, the result is null. Example: this has ids 1, 2, 3 and
        // other has 2, 4, so only 2 is kept. Entries whose message is null never match.
        this.messages = this.messages?.let { messages ->
            other.messages?.let { otherBatchMessages ->
                messages.filter { cpMessage ->
                    otherBatchMessages.any { otherMessage ->
                        val message = cpMessage.message
                        val otherChatMessage = otherMessage.message
                        message != null && otherChatMessage != null
                                && message.conversationMessageId == otherChatMessage.conversationMessageId
                    }
                }
            }
        }

        return this
    }

    @JvmSynthetic internal fun mergeWith(other: MessageBatch): MessageBatch {
        this.notifiable = this.notifiable || other.notifiable
        val messages = this.messages
        val otherBatchMessages = other.messages
        // Null counts as empty, so [1, 2] merged with null gives [1, 2]. When both are present
        // they are concatenated and duplicates are kept.
        this.messages = when {
            messages == null                 -> otherBatchMessages
            otherBatchMessages == null       -> messages
            else                             -> messages + otherBatchMessages
        }

        return this
    }
}
