package io.norveno.app.models

/**
 * Reads an entry of the app tags: the tag is the argument's toString().
 */
internal object AppTagToString : Function1<Any, String> {
    override fun invoke(tag: Any): String = tag.toString()
}
