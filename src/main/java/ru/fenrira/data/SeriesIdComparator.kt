/*
 * Orders by the wrapped comparator, breaking ties by each work's index in ids. An id missing from
 * ids gets index -1 and sorts first.
 */
package ru.fenrira.data

import ru.fenrira.domain.Work

class SeriesIdComparator<T>(private val comparator: Comparator<T>, private val ids: List<Int>) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val compare = comparator.compare(o1, o2)
        if (compare != 0) return compare

        val index1 = ids.indexOf((o1 as Work).id)
        val index2 = ids.indexOf((o2 as Work).id)

        return index1.compareTo(index2)
    }
}
