/*
 * Extension helpers that return the first, last or sole character of a char sequence.
 */
package common.text

import java.util.NoSuchElementException

fun CharSequence.firstOrNull(): Char? = if (this.isEmpty()) null else this[0]



/**
 * Unlike the two null-returning helpers, an empty sequence throws NoSuchElementException.
 */
fun CharSequence.last(): Char {
    if (this.length == 0) {
        throw NoSuchElementException("Char sequence is empty.")
    }
    return this[this.lastIndex]
}



fun CharSequence.singleOrNull(): Char? = if (this.length == 1) this[0] else null
