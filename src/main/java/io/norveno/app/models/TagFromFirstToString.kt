package io.norveno.app.models

/**
 * Same as TagFromSecondToString: the tag is the argument's toString().
 */
internal object TagFromFirstToString : Function1<Any, String> {
    override fun invoke(p1: Any): String = p1.toString()
}
