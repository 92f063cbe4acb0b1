/*
 * Declares the Retrofit endpoint that sends an app_id to report the mobile app as installed, and
 * returns an envelope with untyped data.
 */
package io.norveno.app.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface RewardsService {
    class InstalledMobileAppRequest(@Expose @SerializedName("app_id") private val appId: String)

    /**
     * This fixed header goes on every request through this method, so the caller never supplies
     * it.
     */
    @Headers("X-Norveno-app: android")
    @POST("rewards/installed-mobile-app")
    fun installedMobileApp(@Body installedMobileAppRequest: InstalledMobileAppRequest) : Call<Rx<Any>>
}
