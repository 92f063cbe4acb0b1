/*
 * Declares the Retrofit calls for chat messages: adding a message, marking one seen, paging
 * through a conversation and polling for news. Each call posts a Gson-serialised request object
 * and gets back a typed payload. Request classes take their values in constructors and keep them
 * in private exposed fields. Once built, only MessagesFilterRequest's paging values and the public
 * userId and conversationMessageId can change. Response classes have mutable, mostly nullable
 * fields that Gson fills from the reply, and MessagesNewsResponse reuses
 * ConversationsService.InboxesResponse for its inbox part.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.Conversation
import io.norveno.app.models.CpConversationMessage
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every endpoint is a path resolved against ApiClient's base URL. Each reply is wrapped in Rx.
 */
internal interface MessagesService {

    @POST("messages/add")
    fun addMessage(@Body request: MessagesAddRequest): Call<Rx<MessagesAddResponse>>

    @POST("messages/seen")
    fun markSeen(@Body request: MessagesSeenRequest): Call<Rx<MessagesSeenResponse>>

    /**
     * Unlike the other calls, the payload here is a bare JSON array of messages rather than an
     * object wrapping one.
     */
    @POST("messages/filter")
    fun filterMessages(@Body request: MessagesFilterRequest): Call<Rx<Array<ChatMessage>>>

    @POST("messages/news")
    fun fetchNews(@Body request: MessagesNewsRequest): Call<Rx<MessagesNewsResponse>>

    @Keep
    class MessagesFilterRequest (appId: String, conversation: Conversation) {

        @Expose
        @SerializedName(value = "app_id")
        private val appId: String = appId

        @Expose
        @SerializedName(value = "conversation_id")
        private val conversationId: Long = conversation.id

        @Expose
        @SerializedName(value = "per_page")
        private var perPage: Int = PER_PAGE_DEFAULT

        // Stays at Long.MAX_VALUE until messagesFromId() is called, so a request built without it
        // sends the largest possible id; perPage likewise sends 15 unless changed.
        @Expose
        @SerializedName(value = "messages_from_id")
        private var messagesFromId: Long = Long.MAX_VALUE

        // Kotlin's @Transient makes the JVM field transient, which Gson skips under its default
        // modifier exclusions, so this flag stays with the caller and is not written into the
        // body.
        @Transient
        internal val conversationIsFacebook: Boolean = conversation.isFacebook()

        companion object {
            internal const val PER_PAGE_DEFAULT = 15
        }

        // Both setters return the same instance, which allows chains like
        // MessagesFilterRequest(appId, conversation).perPage(30).messagesFromId(id).
        fun messagesFromId(messagesFromId: Long): MessagesFilterRequest {
            this.messagesFromId = messagesFromId
            return this
        }

        fun perPage(perPage: Int): MessagesFilterRequest {
            this.perPage = perPage
            return this
        }
    }

    @Keep
    class MessagesAddRequest internal constructor(appId: String,
                                  conversationId: Long,
                                  userId: Long,
                                  content: String,
                                  isNote: Boolean,
                                  close: Boolean,
                                  attachments: Array<ChatMessage.Attachment>?) {

        @Expose
        @SerializedName(value = "app_id")
        private val appId: String = appId

        @Expose
        @SerializedName(value = "conversation_id")
        private val conversationId: Long = conversationId

        @Expose
        @SerializedName(value = "user_id")
        var userId: Long = userId

        @Expose
        @SerializedName(value = "content")
        private val content: String = content

        @Expose
        @SerializedName(value = "is_note")
        private val isNote: Boolean = isNote

        @Expose
        @SerializedName(value = "close")
        private val close: Boolean = close

        /**
         * A null argument becomes an empty array, so the body carries "attachments": [] instead of
         * dropping the key, which Gson does for null fields by default.
         */
        @Expose
        @SerializedName(value = "attachments")
        private val attachments: Array<ChatMessage.Attachment> = attachments ?: emptyArray()
    }

    /**
     * Fields keep their initial values, null or 0, when the reply lacks the matching key.
     */
    @Keep
    class MessagesAddResponse {

        @Expose
        @SerializedName(value = "conversation")
        var conversation: Conversation? = null

        @Expose
        @SerializedName(value = "conversation_message_id")
        var conversationMessageId: Long = 0L

        @Expose
        @SerializedName(value = "timestamp")
        var timestamp: Long = 0
    }

    @Keep
    class MessagesSeenRequest(appId: String, conversationMessageId: Long) {

        @Expose
        @SerializedName(value = "app_id")
        private val appId: String = appId

        @Expose
        @SerializedName(value = "conversation_message_id")
        var conversationMessageId: Long = conversationMessageId
    }

    /**
     * messages stays null when the reply has no such key, so readers have to handle null as well
     * as an empty array.
     */
    @Keep
    class MessagesSeenResponse {

        @Expose
        @SerializedName(value = "messages")
        var messages: LongArray? = null
    }

    @Keep
    class MessagesNewsRequest(appId: String, timestamp: Long) {

        @Expose
        @SerializedName(value = "app_id")
        private val appId: String = appId

        @Expose
        @SerializedName(value = "timestamp")
        private val timestamp: Long = timestamp
    }

    /**
     * Both parts are nullable and filled independently; a reply can carry either, both or neither.
     */
    @Keep
    class MessagesNewsResponse {

        @Expose
        @SerializedName(value = "inboxes")
        var inboxes: ConversationsService.InboxesResponse? = null

        @Expose
        @SerializedName(value = "messages")
        var messages: Array<CpConversationMessage>? = null
    }

}
