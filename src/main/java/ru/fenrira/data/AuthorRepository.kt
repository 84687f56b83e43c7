/*
 * Declares one suspending call that resolves an Author into a SeriesResult.
 */
package ru.fenrira.data

import ru.fenrira.domain.Author

interface AuthorRepository {
    suspend fun author(author: Author): SeriesResult
}
