package io.norveno.app.models

import d.e.c.y.h_2
import io.norveno.app.utils.ActivityUtils

/**
 * Returns null when ActivityUtils.optLong yields no value for the key.
 */
internal class ReadLongFromMap(private val map: h_2<*, *>) : Function1<String, Long?> {
    override fun invoke(key: String): Long? = ActivityUtils.optLong(map, key)
}
