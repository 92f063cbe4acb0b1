/*
 * Posts an empty CoreRequest to the core endpoint and receives the Session model wrapped in Rx.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import io.norveno.app.http.response.Rx
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface CoreService {
    @Keep
    class CoreRequest

    @POST("core")
    fun fetchCore(@Body request:CoreRequest):Call<Rx<io.norveno.app.models.Session>>

}
