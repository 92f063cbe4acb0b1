package io.norveno.app.models

import java.util.Date

// Orders pairs by their date, most recent first
class AddNavigationInfosComparator<T>: java.util.Comparator<T> {
    /**
     * Elements must be Pairs holding a Date or null; entries with a null date sort last.
     */
    override fun compare(p1: T, p2: T): Int = compareValues((p2 as Pair<*,*>).second as Date?, (p1 as Pair<*,*>).second as Date?)
}
