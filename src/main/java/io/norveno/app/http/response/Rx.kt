/*
 * Generic response envelope in which Gson fills data with the endpoint's payload type and fills
 * error when the server reports one; either may stay null.
 */
package io.norveno.app.http.response

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
internal class Rx<CUSTOM_DATA>
{
    @Expose @SerializedName(value = "data") var data: CUSTOM_DATA? = null
    @Expose @SerializedName(value = "error") var error: ErrorRx.Error.EmptyError? = null
}
