/*
 * Reads a String for each key from the one map bound at construction, leaving the conversion to
 * ActivityUtils.optString.
 */
package io.norveno.app.models

import com.google.gson.internal.LinkedTreeMap
import io.norveno.app.utils.ActivityUtils

internal class ReadStringFromMap(private val map: LinkedTreeMap<*, *>) : Function1<String, String?> {
    override fun invoke(key: String): String? = ActivityUtils.optString(map, key)
}
