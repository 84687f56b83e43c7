/*
 * Series lookup result: the works found, plus a flag for incompleteness.
 */
package ru.fenrira.data

import ru.fenrira.domain.Work

data class SeriesResult(
    val works: List<Work>,
    val incomplete: Boolean,
)
