/*
 * Defines the users API as Retrofit calls, where each request class is a Gson body whose exposed
 * private fields are written under snake_case keys. Each call returns an Rx envelope whose data
 * type matches its endpoint. Tag add and tag delete share one request shape. Spam, delete and
 * delete-spam share another. Each of these wraps a single user id in a one-element user_ids array.
 * Conversation listing uses a builder-style request whose paging fields can be changed by chained
 * setters before the call is made.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import io.norveno.app.http.response.Rx
import io.norveno.app.models.App
import io.norveno.app.models.Conversation
import io.norveno.app.models.EmailUser
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every call is a POST with a JSON body, to a path under ApiClient's base
 * URL.
 */
internal interface UsersService {
    @Keep
    class UserDetailRequest(@Expose @SerializedName("app_id") private val appId: String,
                                     @Expose @SerializedName("user_id") private val userId: Long)
    /**
     * page and per_page are sent exactly as given; PER_PAGE_DEFAULT is only a constant for callers
     * to pass, and nothing here applies it.
     */
    @Keep
    class UsersSearchRequest(@Expose @SerializedName("app_id") private val appId: String,
                                      @Expose @SerializedName("keyword") private val keyword: String,
                                      @Expose @SerializedName("page") private val page: Int,
                                      @Expose @SerializedName("per_page") private val perPage: Int) {
        internal companion object {
            const val PER_PAGE_DEFAULT = 30
        }
    }
    @Keep
    class UserTagRequest(@Expose @SerializedName("app_id") private val appId: String,
                                  userId: Long,
                                  @Expose @SerializedName("tag") private val tag: String) {
        /**
         * Built from the single constructor userId, so one request always targets one user; for
         * example, userId 42 is written as "user_ids":[42].
         */
        @Expose @SerializedName(value = "user_ids") private val userIds: LongArray = longArrayOf(userId)
    }
    @Keep
    class BlockDeleteRequest(@Expose @SerializedName("app_id") private val appId: String,
                                      userId: Long) {
        @Expose @SerializedName(value = "user_ids") private val userIds: LongArray = longArrayOf(userId)
    }
    /**
     * Unlike the other requests, its fields are declared in the body rather than the constructor,
     * so paging can change after construction; the app id is copied from currentApp and may be
     * null.
     */
    @Keep
    class UsersConversationsRequest(currentApp: App, userId: Long) {
        internal companion object {
            const val PER_PAGE_DEFAULT = 30
        }
        @Expose @SerializedName(value = "user_id") private val userId: Long = userId
        @Expose @SerializedName(value = "app_id") private val appId: String? = currentApp.appId
        /**
         * Both cursors start at Long.MAX_VALUE and keep that value unless the setters below
         * replace them.
         */
        @Expose @SerializedName(value = "page_from_date") private var pageFromDate: Long = Long.MAX_VALUE
        @Expose @SerializedName(value = "page_from_conversation_id") private var pageFromConversationId: Long = Long.MAX_VALUE
        @Expose @SerializedName(value = "per_page") private var perPage: Int = PER_PAGE_DEFAULT

        /**
         * Each setter changes this instance and returns it so calls chain, e.g.
         * UsersConversationsRequest(app, 7).pageFromDate(d).perPage(10); reusing an instance
         * carries earlier values into later requests.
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

    /**
     * The detail response is kept as an untyped string-keyed map rather than a model class.
     */
    @POST("users/detail")
    fun getUserDetail(@Body userDetailRequest: UserDetailRequest) : Call<Rx<LinkedTreeMap<String, Any>>>
    @POST("users/search")
    fun searchUsers(@Body userSearchRequest: UsersSearchRequest) : Call<Rx<Array<EmailUser>>>
    @POST("users/tag/add")
    fun addUserTag(@Body userTagRequest: UserTagRequest) : Call<Rx<LinkedTreeMap<String, Any>>>
    @POST("users/tag/delete")
    fun removeUserTag(@Body userTagRequest: UserTagRequest) : Call<Rx<LinkedTreeMap<String, Any>>>

    @POST("users/conversations")
    fun getUserConversations( @Body userConversationsRequest: UsersConversationsRequest) : Call<Rx<Array<Conversation>>>

    /**
     * These three endpoints take the same one-user body and ignore the payload type of the
     * response.
     */
    @POST("users/add-spam")
    fun addSpamUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
    @POST("users/delete")
    fun deleteUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
    @POST("users/delete-spam")
    fun deleteSpamUsers(@Body blockDeleteRequest: BlockDeleteRequest) : Call<Rx<Any>>
}
