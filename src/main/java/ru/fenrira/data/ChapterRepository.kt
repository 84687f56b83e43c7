/*
 * Declares suspending calls that open a work for reading, list its chapters and fetch one
 * chapter's HTML.
 */
package ru.fenrira.data

import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderContent

interface ChapterRepository {
    /**
     * Callers may omit chapterId, so it arrives as null and the implementation picks the chapter.
     */
    suspend fun open(workId: Int, chapterId: Int? = null): ReaderContent
    suspend fun chapters(id: Int): List<Chapter>
    suspend fun html(work: Int, chapter: Chapter, force: Boolean = false): String
}
