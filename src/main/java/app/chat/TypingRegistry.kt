/*
 * Holds the process-wide list of typing listener pairs and delivers typing events to them on the
 * main thread. register swaps a caller's previous pair for a new one, and unregister removes it.
 * Both notify methods repost themselves to the main looper when called from another thread, then
 * call every registered pair while holding the lock on the registry.
 */
package app.chat

import android.os.Handler
import android.os.Looper

/**
 * Extends ArrayList with an initial capacity of 3.
 */
@Suppress("NOTHING_TO_INLINE")
internal object TypingRegistry : ArrayList<TypingCallbacks>(3)
{
    /**
     * Removal of the old pair and addition of the new one happen under one lock, so a notification
     * sees one pair or the other, never both; a null oldRegistry removes nothing.
     */
    inline fun register(
            noinline onAccountTyping: (conversationId: Long, accountId: Long, accountName: String?, isTyping: Boolean, typingText: String, isNote: Boolean) -> Unit,
            noinline onUserTyping: (conversationId: Long, userId: Long, isTyping: Boolean, typingText: String) -> Unit,
            oldRegistry: TypingCallbacks?) = TypingCallbacks(onAccountTyping, onUserTyping).apply {
        synchronized(TypingRegistry) {
            TypingRegistry.remove(oldRegistry)
            TypingRegistry.add(this)
        }
    }

    // Always returns null so the caller can clear its reference in one assignment
    inline fun unregister(registry: TypingCallbacks?) : TypingCallbacks? {
        synchronized(TypingRegistry) {
            TypingRegistry.remove(registry)
        }
        return null
    }

    fun notifyAccountTyping(conversationId: Long, accountId: Long, accountName: String?, isTyping: Boolean, typingText: String, isNote: Boolean) {
        // Off the main thread the call is posted to the main looper and re-enters here, taking
        // this branch.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // The size check runs without the lock and only skips locking when nothing is
            // registered.
            if(size != 0) {
                synchronized(TypingRegistry) { for (reg in TypingRegistry) { reg.onAccountTyping(conversationId, accountId, accountName, isTyping, typingText, isNote) } }
            }
        } else Handler(Looper.getMainLooper()).post {
            notifyAccountTyping(conversationId, accountId, accountName, isTyping, typingText, isNote)
        }

    }

    /**
     * Same thread hop and locking as notifyAccountTyping, for user typing events.
     */
    fun notifyUserTyping(conversationId: Long, userId: Long, isTyping: Boolean, typingText: String) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            if(size != 0) {
                synchronized(TypingRegistry) { for (reg in TypingRegistry) { reg.onUserTyping(conversationId, userId, isTyping, typingText) } }
            }
        } else Handler(Looper.getMainLooper()).post {
            notifyUserTyping(conversationId, userId, isTyping, typingText)
        }
    }
}
