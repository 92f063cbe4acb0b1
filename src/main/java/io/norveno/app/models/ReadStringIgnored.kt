/*
 * Takes a key and a String, uses neither, and returns null.
 */
package io.norveno.app.models

internal object ReadStringIgnored : Function2<String, String, Void?> {
    override fun invoke(key: String, value: String): Void? = null
}
