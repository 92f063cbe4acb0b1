package app.chat

/**
 * Listener pair that TypingRegistry stores and calls on typing events.
 */
internal class TypingCallbacks(
        val onAccountTyping: (adminId: Long, conversationId: Long, message: String, hasBeenSent: Boolean, adminFirstName: String, hasCustomImage: Boolean) -> Unit,
        val onUserTyping: (conversationId: Long, userId: Long, hasCustomImage: Boolean, userName: String) -> Unit
)
