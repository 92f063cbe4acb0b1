/*
 * Takes a key and a Long, uses neither, and returns null.
 */
package io.norveno.app.models

internal object ReadLongIgnored : Function2<String, Long, Void?> {
    override fun invoke(key: String, value: Long): Void? = null
}
