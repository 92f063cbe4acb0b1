package io.norveno.app.models

import d.e.c.y.h_2

/**
 * Any value that isn't an h_2, null included, maps to null.
 */
internal object CompanyAttributesMapper : Function1<Any?, h_2<*, *>?> {
    override fun invoke(p1: Any?): h_2<*, *>? = p1 as? h_2<*, *>
}
