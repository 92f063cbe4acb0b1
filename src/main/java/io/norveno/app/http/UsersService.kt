package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import d.e.c.y.h_2
import io.norveno.app.http.response.Rx
import io.norveno.app.models.App
import io.norveno.app.models.Conversation
import io.norveno.app.models.EmailUser
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every call is a POST with a JSON body, and each absolute URL here replaces any Retrofit base
 * URL.
 */
internal interface UsersService {
    /**
     * Kept so the private fields, read only by Gson through reflection, are not stripped or
     * renamed away.
     */
    @Keep
    internal class UserDetailRequest(@Expose @SerializedName("app_id") private val appId: String,
                                     @Expose @SerializedName("user_id") private val userId: Long)
    @Keep
    internal class UsersSearchRequest(@Expose @SerializedName("app_id") private val appId: String,
                                      @Expose @SerializedName("keyword") private val keyword: String,
                                      @Expose @SerializedName("page") private val page: Int,
                                      @Expose @SerializedName("per_page") private val perPage: Int) {
        /**
         * Callers pass perPage explicitly; this is the usual value to hand in.
         */
        internal companion object {
            const val PER_PAGE_DEFAULT = 30
        }
    }
    /**
     * The single userId is sent as a one-element array, e.g. 42 becomes "user_ids":[42].
     */
    @Keep
    internal class UserTagRequest(@Expose @SerializedName("app_id") private val appId: String,
                                  userId: Long,
                                  @Expose @SerializedName("tag") private val tag: String) {
        @Expose @SerializedName(value = "user_ids") private val userIds: LongArray = longArrayOf(userId)
    }
    /**
     * Same one-element "user_ids" body as UserTagRequest, shared by the spam and delete calls.
     */
    @Keep
    internal class BlockDeleteRequest(@Expose @SerializedName("app_id") private val appId: String,
                                      userId: Long) {
        @Expose @SerializedName(value = "user_ids") private val userIds: LongArray = longArrayOf(userId)
    }
    @Keep
    internal class UsersConversationsRequest(currentApp: App, userId: Long) {
        internal companion object {
            const val PER_PAGE_DEFAULT = 30
        }
        @Expose @SerializedName(value = "user_id") private val userId: Long = userId
        @Expose @SerializedName(value = "app_id") private val appId: String = currentApp.appId
        /**
         * Both cursors start at Long.MAX_VALUE when the caller sets neither.
         */
        @Expose @SerializedName(value = "page_from_date") private var pageFromDate: Long = Long.MAX_VALUE
        @Expose @SerializedName(value = "page_from_conversation_id") private var pageFromConversationId: Long = Long.MAX_VALUE
        @Expose @SerializedName(value = "per_page") private var perPage: Int = PER_PAGE_DEFAULT

        /**
         * These setters change this instance and return it for chaining, so a reused request keeps
         * its last cursor and page size.
         */
        internal fun pageFromConversationId(pageFromConversationId: Long): UsersConversationsRequest {
            this.pageFromConversationId = pageFromConversationId
            return this
        }
        internal fun pageFromDate(pageFromDate: Long): UsersConversationsRequest {
            this.pageFromDate = pageFromDate
            return this
        }
        internal fun perPage(perPage: Int): UsersConversationsRequest {
            this.perPage = perPage
            return this
        }
    }

    @POST("https://api-internal.service.example/v1/users/detail")
    fun getUserDetail(@Body userDetailRequest: UserDetailRequest) : Call<Rx<h_2<String, Any>>>
    @POST("https://api-internal.service.example/v1/users/search")
    fun searchUsers(@Body userSearchRequest: UsersSearchRequest) : Call<Rx<Array<EmailUser>>>
    @POST("https://api-internal.service.example/v1/users/tag/add")
    fun addUserTag(@Body userTagRequest: UserTagRequest) : Call<Rx<h_2<String, Any>>>
    /**
     * Removing sends the same body shape as adding.
     */
    @POST("https://api-internal.service.example/v1/users/tag/delete")
    fun removeUserTag(@Body userTagRequest: UserTagRequest) : Call<Rx<h_2<String, Any>>>

    @POST("https://api-internal.service.example/v1/users/conversations")
    fun getUserConversations( @Body userConversationsRequest: UsersConversationsRequest) : Call<Rx<Array<Conversation>>>

    @POST("https://api-internal.service.example/v1/users/add-spam")
    fun addSpamUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
    @POST("https://api-internal.service.example/v1/users/delete")
    fun deleteUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
    @POST("https://api-internal.service.example/v1/users/delete-spam")
    fun deleteSpamUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
}
