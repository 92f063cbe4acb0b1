/*
 * Helpers for Java-style boolean parsing and for copying an Iterable into a new ArrayList.
 */
package app.resources2.utils.extensions

fun String.parseBoolean(): Boolean = java.lang.Boolean.parseBoolean(this)
fun <T> Iterable<T>.toArrayList(): ArrayList<T> = ArrayList(this.toList())
