/*
 * Holds the socket connection settings read by Gson and derives two strings from them. The URL
 * prefix comes from endpoint and port. The query carries the token, which is Base64 decoded,
 * parsed as JSON, given extra fields, then Base64 encoded without line breaks and URL encoded.
 */
package io.norveno.app.models

import android.util.Base64
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.combine
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONObject

@Keep
data class WebSocketParams(@Expose @SerializedName("endpoint") private val endpoint: String? = null,
                           @Expose @SerializedName("port") private val port: String? = null,
                           @Expose @SerializedName("token") private val token: String? = null) {

    // Adds the mobile flags to the decoded token and encodes it again for the query string
    fun getQuery(): String? =
        token?.let { token ->
            try {
                "token=" + URLEncoder.encode(Base64.encodeToString(
                        JSONObject(String(Base64.decode(token, Base64.DEFAULT), Charset.forName("UTF-8")))
                                .put("is_mobile", true)
                                .put("socket_version", "1")
                                .toString().toByteArray(Charset.forName("UTF-8")),
                        Base64.NO_WRAP), "UTF-8")
            } catch (e: Exception) {
                // A null token skips this block and also gives null. So does a token that is not
                // valid Base64 or does not decode to a JSON object, so callers must handle null
                // either way.
                null
            }
        }
    /**
     * The lambda joins the values as endpoint:port/, so endpoint "host" and port "8443" give
     * "host:8443/". The value is recomputed on every read.
     */
    val uri: String? get() = combine(this.endpoint, this.port, { endpoint, port -> endpoint + ":" + port + "/" })
}
