/*
 * Pairs the account-typing and user-typing listeners that TypingRegistry stores and calls
 * together.
 */
package app.chat

internal class TypingCallbacks(
        val onAccountTyping: (conversationId: Long, accountId: Long, accountName: String?, isTyping: Boolean, typingText: String, isNote: Boolean) -> Unit,
        val onUserTyping: (conversationId: Long, userId: Long, isTyping: Boolean, typingText: String) -> Unit
)
