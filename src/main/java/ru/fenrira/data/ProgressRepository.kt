package ru.fenrira.data

import ru.fenrira.domain.ReaderContent

/**
 * Saves a reading position and syncs progress; by default the position is not marked completed.
 */
interface ProgressRepository {
    suspend fun saveRead(content: ReaderContent, block: Int, completed: Boolean = false)
    suspend fun sync()
}
