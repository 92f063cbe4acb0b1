/*
 * Reads a Long for each key from the one map bound at construction, leaving the conversion to
 * ActivityUtils.optLong.
 */
package io.norveno.app.models

import com.google.gson.internal.LinkedTreeMap
import io.norveno.app.utils.ActivityUtils

internal class ReadLongFromMap(private val map: LinkedTreeMap<*, *>) : Function1<String, Long?> {
    override fun invoke(key: String): Long? = ActivityUtils.optLong(map, key)
}
