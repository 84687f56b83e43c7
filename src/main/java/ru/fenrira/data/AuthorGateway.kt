/*
 * Declares the suspend calls for login, user lookup, genres, work metadata, library pages,
 * details, chapters, chapter payloads, reader start and progress.
 */
package ru.fenrira.data

import ru.fenrira.domain.AuthResult
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ChapterPayload
import ru.fenrira.domain.ReaderStart
import ru.fenrira.domain.Work

interface AuthorGateway {
    /**
     * The code and trusted arguments default to empty strings, so a caller may pass only the login
     * and the password.
     */
    suspend fun login(login: String, password: String, code: String = "", trusted: String = ""): AuthResult
    suspend fun currentUser(token: String): Int?
    suspend fun genres(): Map<Int, String>
    suspend fun metadata(ids: List<Int>): List<Work>
    suspend fun libraryPage(page: Int): Pair<List<Work>, Int>
    suspend fun details(id: Int): Work
    suspend fun chapters(id: Int): List<Chapter>
    suspend fun payload(work: Int, chapter: Int): ChapterPayload
    suspend fun start(work: Int, chapter: Int?): ReaderStart
    /**
     * Progress is reported both within the chapter and across the whole work.
     */
    suspend fun updateProgress(work: Int, chapter: Int, chapterFraction: Double, workFraction: Double)
}
