/*
 * Sorts works by ascending seriesOrder. A null order counts as Int.MAX_VALUE, so those works sort
 * last.
 */
package ru.fenrira.data

import ru.fenrira.domain.Work

class SeriesOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val order1 = (o1 as Work).seriesOrder ?: Int.MAX_VALUE
        val order2 = (o2 as Work).seriesOrder ?: Int.MAX_VALUE

        return order1.compareTo(order2)
    }
}
