package io.norveno.app.models

import d.e.c.y.h_2
import io.norveno.app.utils.ActivityUtils

/**
 * Returns null when ActivityUtils.optString yields no value for the key.
 */
internal class ReadStringFromMap(private val map: h_2<*, *>) : Function1<String, String?> {
    override fun invoke(key: String): String? = ActivityUtils.optString(map, key)
}
