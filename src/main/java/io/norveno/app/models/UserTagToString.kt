package io.norveno.app.models

/**
 * Reads an entry of the user tags: the tag is the argument's toString().
 */
internal object UserTagToString : Function1<Any, String> {
    override fun invoke(tag: Any): String = tag.toString()
}
