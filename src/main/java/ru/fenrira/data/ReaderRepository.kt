/*
 * Keeps a per-user reader cache: works, chapter lists, genres and decoded chapter text come from
 * the remote gateway and are mirrored into the DAO under string keys such as "work:<id>" or
 * "text:<work>:<chapter>". Several reads fall back to the cached copy when the network call fails.
 * Library and author results carry a flag that marks cached data. Before writing anything, the
 * code re-reads the session through checkUser, so data fetched for one account is not stored after
 * a switch. Reading progress is saved locally by saveRead and pushed by sync, which shares a mutex
 * and the lastOpened map with open.
 */
package ru.fenrira.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.fenrira.domain.AuthResult
import ru.fenrira.domain.Author
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ChapterDecoder
import ru.fenrira.domain.ChapterPayload
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.ReadingRules
import ru.fenrira.domain.Session
import ru.fenrira.domain.TextBlock
import ru.fenrira.domain.TextProcessing
import ru.fenrira.domain.Work

class ReaderRepository(
    private val api: AuthorGateway,
    override val sessions: SessionStore,
    override val dao: ReaderDao,
    private val authorCatalog: AuthorCatalog = AuthorCatalog(),
    private val decode: (ChapterPayload, Int) -> String = ChapterDecoder()::html,
    private val parse: (String) -> List<TextBlock> = TextProcessing::blocks,
) : ReaderStore {
    /**
     * Serialises open's start call with sync, so sync sees the lastOpened entry recorded just
     * before the server is told about an open.
     */
    private val progressWrites = Mutex()
    /**
     * Maps (userId, workId) to (chapterId, open time in millis) for chapters opened in this
     * process; it is held only in memory.
     */
    private val lastOpened = mutableMapOf<Pair<Int, Int>, Pair<Int, Long>>()

    override fun user(): Int = sessions.read()?.userId
        ?: throw ReaderException("AuthorizationRequired", "Войдите в аккаунт")

    // Guards against writing data of a previous account after the session switched.
    private fun checkUser(userId: Int) {
        val session = sessions.read()
        if (session == null || session.userId != userId) throw ReaderException("AccountChanged", "Аккаунт изменился")
    }

    /**
     * A session is stored only when login returns a token; a missing expiry is stored as an empty
     * string, and if the token resolves to no user nothing is stored and InvalidToken is thrown.
     */
    override suspend fun authenticate(login: String, password: String, code: String, trusted: String): AuthResult {
        val result = api.login(login, password, code, trusted)
        result.token?.let { tokenValue ->
            val userId = api.currentUser(tokenValue) ?: throw ReaderException("InvalidToken", "Войдите в аккаунт")
            sessions.write(Session(tokenValue, userId, result.expires.orEmpty()))
        }
        return result
    }

    /**
     * Each page is a pair of works and the reported total; loading stops on an empty page or once
     * distinct ids reach the total, e.g. a total of 45 with 20 per page stops after page 3 at 45.
     */
    override suspend fun library(): LibraryResult {
        val userId = user()
        return try {
            val works = mutableMapOf<Int, Work>()
            var page = 1
            var loaded = api.libraryPage(page)
            while (true) {
                checkUser(userId)
                val before = works.size
                loaded.first.forEach { work -> works[work.id] = work }
                // A non-empty page that adds no new ids would loop forever, so it is treated as a
                // pagination error.
                if (works.size == before && loaded.first.isNotEmpty()) {
                    throw ReaderException("Pagination", "Сервер повторил страницу библиотеки")
                }
                if (loaded.first.isEmpty() || works.size >= loaded.second) break
                page++
                if (page > 1000) throw ReaderException("Pagination", "Не удалось завершить загрузку библиотеки")
                loaded = api.libraryPage(page)
            }
            val result = works.values.toList()
            // The whole list and each work are cached separately, so work(id) can answer from
            // cache without a details call.
            dao.put(CacheEntry(userId, "library", JSONArray(result.map { JSONObject(it.raw) }).toString()))
            result.forEach { dao.put(CacheEntry(userId, "work:${it.id}", it.raw)) }
            LibraryResult(result, false)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (error is ReaderException && error.code in setOf("ExpiredToken", "InvalidToken", "AuthorizationRequired", "AccountChanged")) throw error
            checkUser(userId)
            val cached = dao.get(userId, "library") ?: throw error
            LibraryResult(JSONArray(cached.value).objects().map { parseWork(it) }, true)
        }
    }

    /**
     * Without refresh a cache hit skips the network entirely; otherwise details are fetched and
     * cached, and a non-ReaderException failure falls back to the cached copy.
     */
    override suspend fun work(id: Int, refresh: Boolean): Work {
        val userId = user()
        if (!refresh) dao.get(userId, "work:$id")?.let { return withGenres(parseWork(JSONObject(it.value)), userId) }
        return try {
            api.details(id).also {
                checkUser(userId)
                dao.put(CacheEntry(userId, "work:$id", it.raw))
            }.let { withGenres(it, userId) }
        } catch (error: Exception) {
            if (error is CancellationException || error is ReaderException) throw error
            dao.get(userId, "work:$id")?.let { withGenres(parseWork(JSONObject(it.value)), userId) } ?: throw error
        }
    }

    /**
     * The genre map is cached once per user with string keys, as JSON object keys are strings; if
     * loading fails the map is empty, nothing is cached, and the next call retries.
     */
    private suspend fun withGenres(work: Work, userId: Int): Work {
        val cached = dao.get(userId, "genres")
        val genres = if (cached != null) {
            val json = JSONObject(cached.value)
            json.keys().asSequence().associate { it.toInt() to json.getString(it) }
        } else {
            try {
                api.genres().also { loaded ->
                    checkUser(userId)
                    val json = JSONObject()
                    loaded.forEach { (id, name) -> json.put(id.toString(), name) }
                    dao.put(CacheEntry(userId, "genres", json.toString()))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                emptyMap<Int, String>()
            }
        }
        val json = JSONObject(work.raw)
        // Up to three genre ids are read from the raw JSON, and ids missing from the map are
        // dropped.
        val genreNames = listOfNotNull(
            json.intOrNull("genreId"),
            json.intOrNull("firstSubGenreId"),
            json.intOrNull("secondSubGenreId")
        ).mapNotNull { genres[it] }
        return work.copy(genreNames = genreNames)
    }

    /**
     * The network is always tried first; the cached list uses field names such as sortOrder and
     * isDraft, which parseChapter reads back on fallback.
     */
    override suspend fun chapters(id: Int): List<Chapter> {
        val userId = user()
        return try {
            api.chapters(id).also {
                checkUser(userId)
                dao.put(CacheEntry(userId, "toc:$id", JSONArray(it.map { chapter -> JSONObject()
                    .put("id", chapter.id)
                    .put("workId", chapter.workId)
                    .put("title", chapter.title)
                    .put("sortOrder", chapter.order)
                    .put("isDraft", chapter.draft)
                    .put("isAvailable", chapter.available)
                    .put("textLength", chapter.length)
                    .put("lastModificationTime", chapter.revision) }).toString()))
            }
        } catch (error: Exception) {
            if (error is CancellationException || error is ReaderException) throw error
            dao.get(userId, "toc:$id")?.let { cached -> JSONArray(cached.value).objects().map { parseChapter(it) } } ?: throw error
        }
    }

    override suspend fun html(workId: Int, chapter: Chapter, force: Boolean): String {
        val userId = user()
        val key = "text:$workId:${chapter.id}"
        // Unavailable chapters are rejected before the cache is consulted, even if their text was
        // stored earlier.
        if (!chapter.available) throw ReaderException("Unavailable", "Эта глава недоступна вашему аккаунту")
        val cachedEntry = dao.get(userId, key)
        val cached = cachedEntry?.let { JSONObject(it.value) }
        // Cached text is reused only when its stored revision string equals the chapter's, so a
        // changed revision forces a new download; force skips the cache.
        if (!force && cached != null && cached.optString("revision") == chapter.revision) return cached.getString("html")
        val payload = api.payload(workId, chapter.id)
        // Decoding takes the user id and runs on the Default dispatcher; a failed payload call is
        // not caught here.
        val html = withContext(Dispatchers.Default) { decode(payload, userId) }
        checkUser(userId)
        dao.put(CacheEntry(userId, key, JSONObject().put("revision", chapter.revision).put("html", html).toString()))
        return html
    }

    override suspend fun open(workId: Int, chapterId: Int?): ReaderContent {
        val userId = user()
        val selectedWork = work(workId)
        var selectedChapters = chapters(workId)
        val savedPositions = listOfNotNull(
            dao.position(userId, workId, "read"), dao.position(userId, workId, "speech")
        )
        val savedPosition = savedPositions.maxByOrNull { it.updated }
        // The chapter is chosen in this order: the explicit id, the newer of the saved read and
        // speech positions, the work's lastChapterId, then the first chapter. An unknown id also
        // lands on the first chapter.
        val targetId = chapterId ?: savedPosition?.chapter ?: selectedWork.lastChapterId ?: selectedChapters.firstOrNull()?.id
        var chapter = selectedChapters.firstOrNull { it.id == targetId } ?: selectedChapters.firstOrNull()
            ?: throw ReaderException("EmptyWork", "В книге пока нет опубликованных глав")
        var blocks = withContext(Dispatchers.Default) { parse(html(workId, chapter)) }
        var selectedWorkValue = selectedWork
        var nextWorkValue: Work? = null
        var warning: String? = null
        try {
            // lastOpened is set inside the lock before start, so a concurrent sync will not push
            // older progress for another chapter of this work.
            val start = progressWrites.withLock {
                lastOpened[userId to workId] = chapter.id to System.currentTimeMillis()
                api.start(workId, chapter.id)
            }
            // The start response may replace the chapter list and the TTS flag; the flag is also
            // written into the raw JSON as "enableTTS", so the cached work keeps it.
            if (start.chapters.isNotEmpty()) selectedChapters = start.chapters
            val updatedEnableTts = start.enableTts ?: selectedWorkValue.enableTts
            selectedWorkValue = selectedWorkValue.copy(enableTts = updatedEnableTts)
            val json = JSONObject(selectedWorkValue.raw)
            selectedWorkValue.enableTts?.let { json.put("enableTTS", it) }
            selectedWorkValue = selectedWorkValue.copy(raw = json.toString())
            checkUser(userId)
            dao.put(CacheEntry(userId, "work:$workId", selectedWorkValue.raw))
            // Reload the text when the server reports a newer revision of the opened chapter.
            selectedChapters.firstOrNull { it.id == chapter.id }
                ?.takeIf { it.revision != chapter.revision }
                ?.let { updated ->
                    chapter = updated
                    blocks = withContext(Dispatchers.Default) { parse(html(workId, updated)) }
                }
        } catch (error: Exception) {
            if (error is CancellationException || error is ReaderException) throw error
        }
        // The next work is loaded only when ReadingRules finds no chapter after the current one; a
        // failure becomes a warning instead of an error.
        if (ReadingRules.next(selectedChapters, chapter.id) == null) selectedWorkValue.nextWorkId?.let { nextId ->
            try {
                nextWorkValue = work(nextId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                warning = "Не удалось загрузить сведения о продолжении"
            }
        }
        return ReaderContent(selectedWorkValue, chapter, selectedChapters, blocks, nextWorkValue, warning)
    }

    /**
     * The source's own id is included, and ids that fail are skipped with failed set. Sorting is
     * by seriesOrder and then by position in ids: seriesIds [7, 3] with source 5 gives [7, 3, 5]
     * for equal orders.
     */
    override suspend fun series(source: Work): SeriesResult {
        val ids = (source.seriesIds + source.id).distinct()
        var failed = false
        val works = ids.mapNotNull { id ->
            try {
                work(id)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                failed = true
                null
            }
        }.sortedWith(compareBy<Work> { it.seriesOrder }.thenBy { ids.indexOf(it.id) })
        return SeriesResult(works, failed)
    }

    /**
     * Catalog ids are fetched in chunks of 100; a failing chunk or a short reply marks the result
     * incomplete but loading continues.
     */
    override suspend fun author(author: Author): SeriesResult {
        val userId = user()
        val cacheKey = "author:${author.id}"
        return try {
            val catalog = authorCatalog.publicCatalog(author.userName)
            var failed = catalog.incomplete
            val loaded = mutableListOf<Work>()
            catalog.ids.chunked(100).forEach { chunk ->
                try {
                    val metadata = api.metadata(chunk)
                    if (metadata.size != chunk.size) failed = true
                    loaded += metadata
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    failed = true
                }
            }
            val works = loaded.distinctBy { it.id }
            checkUser(userId)
            // The cache is written only when something loaded, so an empty result keeps the
            // previous author list.
            if (works.isNotEmpty()) dao.put(CacheEntry(userId, cacheKey, JSONArray(works.map { JSONObject(it.raw) }).toString()))
            SeriesResult(works, failed)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (error is ReaderException && error.code in setOf("ExpiredToken", "InvalidToken", "AuthorizationRequired", "AccountChanged")) throw error
            checkUser(userId)
            val cached = dao.get(userId, cacheKey) ?: throw error
            SeriesResult(JSONArray(cached.value).objects().map { parseWork(it) }, true)
        }
    }

    /**
     * The chapter id is the text after the last colon, e.g. "text:12:34" gives 34; keys without a
     * numeric tail are dropped.
     */
    override suspend fun cachedChapters(workId: Int): Set<Int> =
        dao.matching(user(), "text:$workId:%").mapNotNull { it.key.substringAfterLast(':').toIntOrNull() }.toSet()

    override suspend fun removeDownload(workId: Int) {
        dao.deletePrefix(user(), "text:$workId:%")
        dao.deletePrefix(user(), "download:$workId")
    }

    /**
     * Only markers whose value is "complete" count; "download:12" gives 12.
     */
    override suspend fun downloadedWorkIds(): Set<Int> =
        dao.matching(user(), "download:%").filter { it.value == "complete" }
            .mapNotNull { it.key.substringAfter(':').toIntOrNull() }
            .toSet()

    /**
     * The block is clamped to [0, lastIndex], or 0 for no blocks. The fraction is the characters
     * before it over all characters, with the total at least 1: lengths 100, 200, 300 and block 2
     * give 300/600 = 0.5, and completed gives 1.0.
     */
    override suspend fun saveRead(content: ReaderContent, block: Int, completed: Boolean) {
        val safeBlock = block.coerceIn(0, (content.blocks.lastIndex).coerceAtLeast(0))
        val total = content.blocks.sumOf { it.text.length }.coerceAtLeast(1)
        val fraction = if (completed) 1.0 else content.blocks.take(safeBlock).sumOf { it.text.length }.toDouble() / total
        dao.save(PositionEntry(user(), content.work.id, "read", content.chapter.id, safeBlock, fraction, System.currentTimeMillis(), content.chapter.revision, anchors = TextProcessing.anchors(content.blocks, safeBlock)))
    }

    /**
     * For each work only the newest pending row is sent; its fraction and a whole-work fraction
     * from ReadingRules are pushed.
     */
    override suspend fun sync() = progressWrites.withLock {
        val userId = user()
        dao.pending(userId).groupBy { it.work }.forEach { (_, rows) ->
            val row = rows.maxByOrNull { it.updated } ?: return@forEach
            val opened = lastOpened[userId to row.work]
            // Skips the work, leaving its rows pending, when another chapter was opened after this
            // row was saved.
            if (opened != null && opened.second > row.updated && opened.first != row.chapter) return@forEach
            val remoteChapters = runCatching { chapters(row.work) }.getOrNull()
            // Progress is sent only if the chapter list loaded and still contains the chapter;
            // then every pending row of that work is marked synced, while an exception from
            // updateProgress ends the loop with the rows left pending.
            if (!remoteChapters.isNullOrEmpty() && remoteChapters.any { it.id == row.chapter }) {
                api.updateProgress(row.work, row.chapter, row.fraction, ReadingRules.workFraction(remoteChapters, row.chapter, row.fraction))
                checkUser(userId)
                rows.forEach { dao.synced(userId, it.work, it.kind, it.updated) }
            }
        }
    }

    /**
     * user() throws when already signed out; the session is cleared before that user's cache is
     * removed.
     */
    override suspend fun logout() {
        val currentUser = user()
        sessions.clear()
        dao.clearCache(currentUser)
    }
}
