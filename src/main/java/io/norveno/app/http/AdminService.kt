/*
 * Retrofit endpoint that posts an admin account id and gets back that account's email and an
 * autologin token, wrapped in Rx, with Gson mapping each field to its @SerializedName key.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface AdminService {

    @Keep
    class AutologinTokenRequest(
        @SerializedName("admin_account_id")
        @Expose
        private val accountId:Long
    )

    @Keep
    class AutologinTokenResponse(
        @SerializedName("account_email")
        @Expose val accountEmail:String,
        @SerializedName("autologin_token")
        @Expose val autoLoginToken:String)

    /**
     * The path resolves against ApiClient's base URL; the reply comes wrapped in Rx.
     */
    @POST("admin-accounts/autologin-token")
    fun requestAutologinToken(@Body request:AutologinTokenRequest) : Call<Rx<AutologinTokenResponse>>

}
