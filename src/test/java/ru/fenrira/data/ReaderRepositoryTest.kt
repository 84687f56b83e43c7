/*
 * Tests ReaderRepository against GatewayDouble, a scripted AuthorGateway, with an in-memory
 * SessionStore and Room database. It covers library paging with cache fallback, work detail
 * caching and progress sync. GatewayApp puts the same double into a whole ReaderApp for worker
 * tests.
 */
package ru.fenrira.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrira.ReaderApp
import ru.fenrira.data.GatewayDouble.Companion.chapter
import ru.fenrira.data.GatewayDouble.Companion.thrown
import ru.fenrira.data.GatewayDouble.Companion.work
import ru.fenrira.domain.AuthResult
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ChapterPayload
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.ReaderStart
import ru.fenrira.domain.Session
import ru.fenrira.domain.Work

/** Test double of the book service behind AuthorGateway: answers from the lambdas, records calls. */
class GatewayDouble : AuthorGateway {
    /**
     * Fails as if offline until a test assigns an answer; each answer pairs a page's works with
     * the total count.
     */
    var library: (Int) -> Pair<List<Work>, Int> = { throw IOException("нет сети") }
    var details: (Int) -> Work = { work(it) }
    /**
     * By default chapter 1 is readable and chapter 2 unavailable, both 100 long.
     */
    var toc: (Int) -> List<Chapter> = { listOf(chapter(1), chapter(2, available = false)) }
    val pages = mutableListOf<Int>()
    val detailCalls = mutableListOf<Int>()
    val starts = mutableListOf<Int?>()
    /**
     * Each upload is recorded as work, chapter, chapter fraction and work fraction, in that order.
     */
    val uploads = mutableListOf<List<Number>>()

    override suspend fun login(login: String, password: String, code: String, trusted: String) = AuthResult(null, null, null, null)
    override suspend fun currentUser(token: String): Int? = null
    override suspend fun genres() = mapOf(1 to "Фэнтези")
    override suspend fun metadata(ids: List<Int>) = ids.map { work(it) }
    /**
     * The page is recorded before the lambda runs, so pages also lists requests that threw.
     */
    override suspend fun libraryPage(page: Int) = library(page.also { pages += it })
    override suspend fun details(id: Int) = details.invoke(id.also { detailCalls += it })
    override suspend fun chapters(id: Int) = toc(id)
    override suspend fun payload(work: Int, chapter: Int) = ChapterPayload(chapter, "<p>Глава $chapter. Текст главы.</p>", "")
    override suspend fun start(work: Int, chapter: Int?) = ReaderStart(chapter, 0.0, emptyList(), null).also { starts += chapter }
    override suspend fun updateProgress(work: Int, chapter: Int, chapterFraction: Double, workFraction: Double) {
        uploads += listOf(work, chapter, chapterFraction, workFraction)
    }

    companion object {
        /**
         * Goes through parseWork, so test works come from the same parsing as service JSON; extra
         * pairs are added last and replace keys of the same name.
         */
        fun work(id: Int, title: String = "Книга $id", vararg extra: Pair<String, Any>) =
            parseWork(JSONObject(mapOf("id" to id, "title" to title, "enableTTS" to true) + extra))
        /**
         * Every chapter belongs to work 5, sorts by its id and carries revision "r1".
         */
        fun chapter(id: Int, length: Int = 100, available: Boolean = true) = Chapter(id, 5, "Глава $id", id, false, available, length, "r1")
        /**
         * Returns the thrown exception; a block that finishes yields null and the elvis throws
         * AssertionError.
         */
        suspend fun thrown(block: suspend () -> Unit): Throwable =
            try { block(); null } catch (error: Exception) { error } ?: throw AssertionError("no error")
    }
}

/** The app as ReaderApp builds it, with the book service replaced by GatewayDouble (payloads are plain HTML). */
class GatewayApp : ReaderApp() {
    val gateway = GatewayDouble()
    /**
     * Same repository as the app builds, but decode hands back the payload text unchanged.
     */
    override fun createRepository(sessions: SessionStore, dao: ReaderDao): ReaderStore =
        ReaderRepository(gateway, sessions, dao, decode = { payload, _ -> payload.text })
}

@RunWith(RobolectricTestRunner::class)
class ReaderRepositoryTest {
    private val gateway = GatewayDouble()
    /**
     * Starts signed in as user 101; tests swap session to act as another account.
     */
    private val sessions = object : SessionStore {
        var session: Session? = Session("token", 101)
        override fun read() = session
        override fun write(session: Session) { this.session = session }
        override fun clear() { session = null }
    }
    private val dao = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<ReaderApp>(), ReaderDatabase::class.java)
        .build().dao()
    private val repo = ReaderRepository(gateway, sessions, dao, decode = { payload, _ -> payload.text })

    @Test fun libraryFallsBackToOwnCacheButRethrowsSessionErrors() = runBlocking {
        // Page 1 holds works 1 and 2 of 3 and page 2 holds work 3. Once all 3 are in, page 3 is
        // never asked for.
        gateway.library = { page -> (if (page == 1) listOf(work(1), work(2)) else listOf(work(3))) to 3 }
        assertEquals(LibraryResult(listOf(work(1), work(2), work(3)), false), repo.library())
        assertEquals(listOf(1, 2), gateway.pages)
        gateway.library = { throw ReaderException("HTTP_503", "Сервис недоступен") }
        // A 503 falls back to the works cached by the last load, flagged true.
        assertEquals(LibraryResult(listOf(1, 2, 3).map { work(it) }, true), repo.library())
        gateway.library = { throw ReaderException("ExpiredToken", "Сессия истекла") }
        assertEquals("ExpiredToken", (thrown { repo.library() } as ReaderException).code)
        // Another account has no cached copy of its own: the failure surfaces.
        sessions.session = Session("other", 102)
        gateway.library = { throw IOException("нет сети") }
        assertTrue(thrown { repo.library() } is IOException)
    }

    @Test fun libraryGuardsRepeatedPagesAndPageLimitAndStopsOnEmptyPage() = runBlocking {
        gateway.library = { listOf(work(1), work(2)) to 50 }
        // The total of 50 is never reached because every page repeats works 1 and 2, so paging
        // stops at page 2 with "Pagination".
        assertEquals("Pagination", (thrown { repo.library() } as ReaderException).code)
        assertEquals(listOf(1, 2), gateway.pages)
        gateway.pages.clear()
        gateway.library = { page -> listOf(work(page)) to Int.MAX_VALUE }
        assertEquals("Pagination", (thrown { repo.library() } as ReaderException).code)
        // Each page brings a new work but the total is unreachable, so paging gives up after 1000
        // pages.
        assertEquals(1000, gateway.pages.size)
        gateway.library = { page -> (if (page == 1) listOf(work(1)) else emptyList()) to 5 }
        // An empty page ends paging although the total of 5 is not reached.
        assertEquals(listOf(1), repo.library().works.map { it.id })
    }

    @Test fun workUsesCacheUnlessRefreshedAndFallsBackOnlyOnNetworkFailure() = runBlocking {
        gateway.details = { work(7, "Старое", "genreId" to 1) }
        // genreId 1 is named through genres().
        assertEquals(listOf("Фэнтези"), repo.work(7).genreNames)
        gateway.details = { work(7, "Новое") }
        assertEquals("Старое", repo.work(7).title)
        // The second call is answered from cache, so details ran once.
        assertEquals(listOf(7), gateway.detailCalls)
        assertEquals("Новое", repo.work(7, refresh = true).title)
        gateway.details = { throw IOException("нет сети") }
        // A network failure during refresh falls back to the cached title, while a service error
        // code is rethrown.
        assertEquals("Новое", repo.work(7, refresh = true).title)
        gateway.details = { throw ReaderException("NotFound", "Книга не найдена") }
        assertEquals("NotFound", (thrown { repo.work(7, refresh = true) } as ReaderException).code)
    }

    @Test fun syncUploadsNewestPendingRowUnlessChapterGoneOrAnotherChapterOpenedLater() = runBlocking {
        gateway.toc = { listOf(chapter(1, 100), chapter(2, 300)) }
        val now = System.currentTimeMillis()
        dao.save(PositionEntry(101, 5, "speech", 1, 0, 0.2, now - 5000, "r1"))
        dao.save(PositionEntry(101, 5, "read", 2, 3, 0.5, now - 4000, "r1"))
        repo.sync()
        // The newest pending row wins: chapter 2 at 0.5. The work fraction weights chapters by
        // length: (100 + 0.5 × 300) / 400 = 0.625. Both pending rows are then cleared.
        assertEquals(listOf(listOf(5, 2, 0.5, 0.625)), gateway.uploads)
        assertTrue(dao.pending(101).isEmpty())
        // The service no longer lists the chapter: nothing is sent, the row stays pending.
        dao.save(PositionEntry(101, 5, "read", 9, 0, 0.1, now - 3000, "r1"))
        repo.sync()
        assertEquals(1, gateway.uploads.size)
        assertEquals(listOf(9), dao.pending(101).map { it.chapter })
        // Chapter 1 opened after these rows were saved: an older place in chapter 2 is not sent ...
        repo.open(5, 1)
        dao.save(PositionEntry(101, 5, "read", 2, 0, 0.3, now - 2000, "r1"))
        repo.sync()
        assertEquals(1, gateway.uploads.size)
        // ... but an older place in the opened chapter is.
        dao.save(PositionEntry(101, 5, "read", 1, 0, 0.4, now - 1000, "r1"))
        repo.sync()
        // The work fraction is 0.4 × 100 / 400 = 0.1.
        assertEquals(listOf(5, 1, 0.4, 0.1), gateway.uploads.last())
    }
}
