package io.norveno.app.models

/**
 * Same as TagFromFirstToString: the tag is the argument's toString().
 */
internal object TagFromSecondToString : Function1<Any, String> {
    override fun invoke(p1: Any): String = p1.toString()
}
