/*
 * Takes a key and a Date, uses neither, and returns null.
 */
package io.norveno.app.models

import java.util.Date

internal object ReadDateIgnored : Function2<String, Date, Void?> {
    override fun invoke(key: String, value: Date): Void? = null
}
