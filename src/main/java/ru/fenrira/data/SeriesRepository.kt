/*
 * Contract for looking up the works in a source work's series.
 */
package ru.fenrira.data

import ru.fenrira.domain.Work

interface SeriesRepository {
    suspend fun series(source: Work): SeriesResult
}
