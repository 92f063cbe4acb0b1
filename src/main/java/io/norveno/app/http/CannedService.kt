/*
 * Retrofit endpoints for searching canned responses and rendering one of them for a user. A caller
 * builds a CannedFilterRequest from the current App, chains setters to narrow it, and posts it to
 * get an array of Canned items. A CannedRenderRequest names one canned response and one user and
 * returns its rendered title and text. Both requests copy appId from the App when they are built,
 * so later changes to that App are not sent.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import io.norveno.app.models.App
import io.norveno.app.models.Canned
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface CannedService {

    /**
     * Defaults are page 0, an empty keyword, isMine false and PER_PAGE_DEFAULT (30) per page. Each
     * setter changes this instance and returns it so calls chain, e.g.
     * CannedFilterRequest(app).keyword("x").pageNumber(2) sends page 2 with keyword "x".
     */
    @Keep
    class CannedFilterRequest constructor(currentApp:App
    ) {

        @SerializedName("app_id")
        @Expose private val appId:String? = currentApp.appId
        @SerializedName("page_number")
        @Expose private var pageNumber:Int = 0
        @SerializedName("keyword")
        @Expose private var keyword:String = ""
        @SerializedName("is_mine")
        @Expose private var isMine:Boolean = false
        @SerializedName("per_page")
        @Expose private var perPage:Int = PER_PAGE_DEFAULT

        companion object {
            const val PER_PAGE_DEFAULT = 30
        }

        fun keyword(keyword:String):CannedFilterRequest {
            this.keyword = keyword
            return this
        }

        fun isMine(isMine:Boolean) : CannedFilterRequest {
            this.isMine = isMine
            return this
        }

        fun pageNumber(pageNumber:Int) : CannedFilterRequest {
            this.pageNumber = pageNumber
            return this
        }
        fun perPage(perPage:Int) : CannedFilterRequest {
            this.perPage = perPage
            return this
        }
    }

    @Keep
    class CannedRenderRequest internal constructor(
        currentApp:App,
        @SerializedName("canned_response_id")
        @Expose private val cannedResponseId:Long,
        @SerializedName("user_id")
        @Expose private val userId:Long
    ) {
        @SerializedName("app_id")
        @Expose private val appId:String? = currentApp.appId
    }

    @Keep
    class CannedRenderResponse {

        /**
         * Both fields stay null when the reply leaves them out.
         */
        @SerializedName("text")
        @Expose
        var text: String? = null
        @SerializedName("title")
        @Expose
        var title: String? = null
    }
    @POST("apps/filter-canned-responses")
    fun filterCannedResponses(@Body request:CannedFilterRequest) : Call<Rx<Array<Canned>>>
    @POST("apps/render-canned-responses")
    fun renderCannedResponses(@Body request:CannedRenderRequest) : Call<Rx<CannedRenderResponse>>

}
