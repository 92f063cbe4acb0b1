/*
 * Holds an integer response state with an optional JSON object or array result, both null unless
 * given.
 */
package api.response

import org.json.JSONArray
import org.json.JSONObject

internal data class ApiResponse(
    val responseState: Int,
    val resultJsonObject: JSONObject? = null,
    val resultJsonArray: JSONArray? = null,
) {
    /**
     * Returns only the object result; the array result is read through the resultJsonArray
     * property.
     */
    fun getJsonObject(): JSONObject? {
        return resultJsonObject
    }

    override fun toString(): String {
        return "ClyApiInternalResponse(responseState=" + responseState + ", responseResultJsonObject=" + resultJsonObject +
            ", responseResultJsonArray=" + resultJsonArray + ")"
    }
}
