package io.norveno.app.models

import com.google.gson.internal.LinkedTreeMap

/**
 * Any value that isn't a LinkedTreeMap, null included, maps to null.
 */
internal object CompanyAttributesMapper : Function1<Any?, LinkedTreeMap<*, *>?> {
    override fun invoke(value: Any?): LinkedTreeMap<*, *>? = value as? LinkedTreeMap<*, *>
}
