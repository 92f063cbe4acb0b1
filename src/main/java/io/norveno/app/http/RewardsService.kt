package io.norveno.app.http

import io.norveno.app.http.response.Rx
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface RewardsService {
    internal class InstalledMobileAppRequest(appId: String)

    /**
     * The fixed header marks every call as coming from the Android app.
     */
    @Headers("X-Norveno-app: android")
    @POST("https://api-internal.service.example/v1/rewards/installed-mobile-app")
    fun installedMobileApp(@Body installedMobileAppRequest: InstalledMobileAppRequest) : Call<Rx<Any>>
}
