/*
 * Pairs a conversation with one of its chat messages as a Gson and Parcelable model. On the first
 * read of message, the getter copies the conversation's flag onto that message. messageProcessed
 * then stops the copy from running again, so later changes to conversation no longer reach the
 * message.
 */
package io.norveno.app.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
internal class CpConversationMessage(@SerializedName("conversation")
                            @Expose var conversation: Conversation? = null,
                            @SerializedName("message")
                            @Expose private var _message: ChatMessage? = null,
                            private var messageProcessed: Boolean = false) : Parcelable {

    // Tags the message with the conversation's Facebook flag the first time it is read
    val message: ChatMessage?
        get() {
            // With no message the getter returns null and leaves messageProcessed false, so the
            // copy can still run once a message is present.
            return this._message?.also { msg ->
                if(!messageProcessed) {
                    // A null conversation counts as false here.
                    msg.conversationIsFacebook = this.conversation?.isFacebook() == true
                    messageProcessed = true
                }
            }
        }
}
