/*
 * Retrofit endpoints for listing, reading, opening, closing and assigning conversations, and for
 * fetching the inbox list. ConversationsFilterRequest takes its assigner from Session.currentInbox
 * when built, and pages with a cursor made of a date and a conversation id. The status-set and
 * assign requests wrap a single conversation id in the array the body sends. InboxesResponse holds
 * the account and team inboxes plus an unassigned count, and turns them into a flat sequence, a
 * count or a default inbox. It can also add the current account to its list.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import io.norveno.app.models.Inbox
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ConversationsService {

    @Keep
    class ConversationsFilterRequest internal constructor(
        @SerializedName("app_id")
        @Expose private val appId:String?
    ) {

        companion object {
            const val PER_PAGE_DEFAULT = 30
            const val ORDER_DESC = "DESC"
            const val ORDER_ASC = "ASC"
        }

        @SerializedName("status")
        @Expose private var status: String? = null
        @SerializedName("keyword")
        @Expose
        private var keyword: String? = null
        @SerializedName("sort_direction")
        @Expose private var sortDirection:String? = ORDER_DESC
        /**
         * Both cursor fields start at Long.MAX_VALUE, a bound no real timestamp or id goes past,
         * until pageFromDate or pageFromConversationId sets them.
         */
        @SerializedName("page_from_date")
        @Expose private var pageFromDate:Long = Long.MAX_VALUE
        @SerializedName("page_from_conversation_id")
        @Expose private var pageFromConversationId:Long = Long.MAX_VALUE
        @SerializedName("per_page")
        @Expose
        private var perPage: Int = PER_PAGE_DEFAULT
        @SerializedName("assigner_id")
        @Expose private var assignerId:Long = 0
        @Inbox.AssignerTypeInt
        @SerializedName("assigner_type")
        @Expose private var assignerType:Int = 0

        /**
         * Runs after the property initializers above, so it replaces their 0 defaults. With no
         * current inbox it sends -1 and UNKNOWN in place of a real assigner.
         */
        init {
            val currentInbox = io.norveno.app.models.Session.currentInbox
            if (currentInbox != null) {
                this.assignerId = currentInbox.id
                this.assignerType = currentInbox.assignerType.toInt
            } else {
                this.assignerId = -1
                this.assignerType = Inbox.AssignerType.UNKNOWN.toInt
            }
        }

        fun sortDirection(sort_direction:String):ConversationsFilterRequest {
            this.sortDirection = sort_direction
            return this
        }

        fun keyword(keyword:String?):ConversationsFilterRequest {
            this.keyword = keyword
            return this
        }

        fun pageFromDate(pageFromDate:Long) : ConversationsFilterRequest {
            this.pageFromDate = pageFromDate
            return this
        }
        fun pageFromConversationId(pageFromConversationId:Long) : ConversationsFilterRequest {
            this.pageFromConversationId = pageFromConversationId
            return this
        }
        fun perPage(perPage:Int) : ConversationsFilterRequest {
            this.perPage = perPage
            return this
        }

        /**
         * Sends the status's requestParam string, not the enum name; status stays null until this
         * is called.
         */
        fun status(status:io.norveno.app.models.Conversation.ConversationStatus):ConversationsFilterRequest {
            this.status = status.requestParam
            return this
        }
    }
    @Keep
    class InboxesRequest internal constructor(
        @SerializedName("app_id") @Expose private val appId:String
    )

    @Keep
    class InboxesResponse {
        @SerializedName("unassigned")
        @Expose
        internal var unassigned: Int = 0
        @SerializedName("accounts")
        @Expose
        internal var accounts: Array<Inbox>? = null
        @SerializedName("teams")
        @Expose
        internal var teams: Array<Inbox>? = null

        /**
         * Tries each choice in order: the account inbox whose id equals Session.currentAccountId,
         * then the last account, then the last team, then an Unassigned inbox carrying the
         * unassigned count.
         */
        fun findMyAccountInbox(): Inbox? = this.accounts?.find { it.id == io.norveno.app.models.Session.currentAccountId } ?: this.accounts?.lastOrNull() ?: this.teams?.lastOrNull() ?: Inbox.Unassigned.withCount(unassigned)

        /**
         * Hashes unassigned and the arrays' contents, to match equals, which compares contents and
         * not array identity.
         */
        override fun hashCode(): Int {
            var result = unassigned
            result = 31 * result + (accounts?.contentHashCode() ?: 0)
            result = 31 * result + (teams?.contentHashCode() ?: 0)
            return result
        }

        /**
         * The size checks also reject the case where one side's array is null and the other's is
         * not. Example: this.accounts null against an empty other array gives null != 0, so false.
         * When both are null, the result is true.
         */
        override fun equals(other: Any?): Boolean {
            if(other !is InboxesResponse) {
                return false
            }

            val accounts = other.accounts
            val teams = other.teams
            return when {
                this.unassigned != other.unassigned -> false
                this.accounts?.size != other.accounts?.size -> false
                this.teams?.size != other.teams?.size -> false
                accounts != null && this.accounts?.contentEquals(accounts) != true -> false
                teams != null && this.teams?.contentEquals(teams) != true -> false
                else -> true
            }
        }

        /**
         * Counts every account and team inbox, plus one slot for Unassigned when it is forced or
         * its count is nonzero. Example: 2 accounts, 1 team and unassigned 0 give 3, or 4 with
         * alwaysIncludeUnassigned.
         */
        fun getInboxesCount(alwaysIncludeUnassigned:Boolean):Int {
            return (this.accounts?.size ?: 0) +
                    (this.teams?.size    ?: 0) +
                    (if(alwaysIncludeUnassigned || this.unassigned != 0) 1 else 0)
        }

        /**
         * Teams come before accounts unless accountsFirst is set, and Unassigned is always last.
         * With the default arguments it appears only when its count is above zero.
         */
        fun toInboxesSequence(alwaysIncludeUnassigned:Boolean = false, accountsFirst:Boolean = false) : Sequence<Inbox> {
            val first :Sequence<Inbox>
            val second :Sequence<Inbox>
            if(accountsFirst) {
                first = this.accounts?.asSequence() ?: emptySequence()
                second = this.teams?.asSequence() ?: emptySequence()
            } else {
                first = this.teams?.asSequence() ?: emptySequence()
                second = this.accounts?.asSequence() ?: emptySequence()
            }

            val unassigned :Sequence<Inbox> =
                    when {
                        alwaysIncludeUnassigned || this.unassigned > 0 -> sequenceOf(Inbox.Unassigned.withCount(this.unassigned))
                        else -> emptySequence()
                    }
            return (first + second + unassigned)
        }

        /**
         * With no current account this does nothing. Otherwise, when accounts is null or has no
         * account-type inbox with the user's id, it puts an Inbox for the user at the front.
         * Because it changes accounts, it also changes the results of hashCode and equals.
         */
        fun ensureMyAccountExists() {
            io.norveno.app.models.Session.currentAccount?.let { me ->
                val accountsExists = this.accounts
                if(accountsExists == null) {
                    this.accounts = arrayOf(Inbox(me))
                } else {
                    val meAccount = accountsExists.find {
                        it.assignerType.isAccount && it.id == me.id
                    }
                    if(meAccount == null) {
                        this.accounts = arrayOf(Inbox(me)).plus(accountsExists)
                    }
                }
            }
        }
    }

    /**
     * The constructor takes one id but sends it as a one-element array; both open and close use
     * this body.
     */
    @Keep class ConversationStatusSetRequest internal constructor(
        @SerializedName("app_id") @Expose private val appId:String,
        conversationId:Long
    ) {
        @SerializedName("conversation_ids") @Expose private val conversationIds:LongArray = longArrayOf(conversationId)
    }

    @Keep
    class ConversationStatusSetResponse {

        @SerializedName("timestamp")
        @Expose
        var timestamp:Long = 0
    }
    /**
     * assignerType is sent as its integer form through toInt, and the single conversation id is
     * again sent as a one-element array.
     */
    @Keep class AssignRequest internal constructor(
        @SerializedName("app_id") @Expose private val appId:String,
        conversationId:Long,
        assignerType:Inbox.AssignerType,
        @SerializedName("assigner_id") @Expose private val assignerId:Long
    ) {
        @SerializedName("conversation_ids") @Expose private val conversationIds :LongArray = longArrayOf(conversationId)
        @SerializedName("assigner_type") @Expose private val assignerType:Int = assignerType.toInt
    }
    @Keep
    class AssignResponse {

        @SerializedName("timestamp")
        @Expose
        var timestamp:Long = 0
    }
    @Keep
    class DetailRequest internal constructor(
        @SerializedName("app_id") @Expose private val appId:String,
        @SerializedName("conversation_id") @Expose private val conversationId:Long)

    /**
     * Each method returns a Retrofit Call that sends nothing until it is executed or enqueued.
     */
    @POST("conversations/filter")
    fun filterConversations(@Body request:ConversationsFilterRequest) : Call<Rx<Array<io.norveno.app.models.Conversation>>>
    @POST("conversations/close")
    fun closeConversations(@Body request:ConversationStatusSetRequest) : Call<Rx<ConversationStatusSetResponse>>
    @POST("conversations/inboxes")
    fun fetchInboxes(@Body request:InboxesRequest) : Call<Rx<InboxesResponse>>
    @POST("conversations/detail")
    fun fetchConversationDetail(@Body request:DetailRequest) : Call<Rx<io.norveno.app.models.Conversation>>
    @POST("conversations/open")
    fun openConversations(@Body request:ConversationStatusSetRequest) : Call<Rx<ConversationStatusSetResponse>>
    @POST("conversations/assign")
    fun assignConversations(@Body request:AssignRequest) : Call<Rx<AssignResponse>>

}
