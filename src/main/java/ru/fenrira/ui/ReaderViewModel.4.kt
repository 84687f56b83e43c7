package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import ru.fenrira.data.ReaderStore
import ru.fenrira.data.WorkRepository
import ru.fenrira.domain.TextProcessing
import ru.fenrira.speech.SpeechState

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    val repo: ReaderStore = app.repo

    internal val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable
    val speech: StateFlow<SpeechState> = app.speech.state

    // The pending progress save: open() awaits it first, so it doesn't read a position before it lands.
    private var saveJob: Job? = null

    private var searchJob: Job? = null

    // The open held back while the user chooses between the local and the server place: (workId, chapter).
    private var pendingOpen: Pair<Int, Int?>? = null

    // The place the return button goes back to: workId, chapter, block.
    private var returnPoint: Triple<Int, Int, Int>? = null

    /** Loads a work into the reader, picks the block to show and starts speech when [listenOnOpen] is set. */
    fun open(id: Int, chapter: Int? = null, choice: String? = null, blockOverride: Int? = null,
             anchors: String? = null, targetId: String? = null, listenOnOpen: Boolean = false) = perform {
        // Let the previous chapter's progress land before we read positions.
        saveJob?.join()
        // Opening another work drops the search state of the previous one.
        if (state.value.reader?.work?.id != id) {
            searchJob?.cancel()
            mutable.update { it.copy(searchHits = emptyList(), search = emptyList(), query = "") }
        }
        mutable.update { it.copy(reader = null) }
        val known = (repo as WorkRepository).work(id)
        val dao = repo.dao
        val s = repo.owner(id)
        // The place is saved per view: reading and listening keep their own positions.
        val saved = if (chapter != null) {
            dao.chapterPosition(s, id, chapter, if (listenOnOpen) "speech" else "read")
        } else {
            dao.position(s, id, if (listenOnOpen) "speech" else "read")
        }
        val pos = listOfNotNull(saved).maxByOrNull { it.updated }
        // Time of the work's last read; an empty or broken date counts as 0.
        val lastRead = runCatching { Instant.parse(known.lastRead).toEpochMilli() }.getOrDefault(0L)
        // A dirty local place older than the work's last read that points elsewhere: ask which place to open.
        if (id > 0 && chapter == null && choice == null && pos != null && pos.dirty && lastRead > pos.updated) {
            val pendingChapter = pos.chapter
            val viewed = known.lastChapterId
            // A gap of more than 0.05 in fraction counts as moved, e.g. local 0.40 against the
            // work's 0.47 differs by 0.07, so the user is asked; 0.40 against 0.43 opens directly.
            val moved = viewed == null || pendingChapter != viewed ||
                abs(pos.fraction - known.lastProgress) > 0.05
            if (moved) {
                // The reader stays null and the open stops here until a choice comes back.
                pendingOpen = id to chapter
                mutable.update { it.copy(dirty = true) }
                return@perform
            }
        }
        val chapId = chapter
            ?: if (choice == "server") known.lastChapterId else pos?.chapter
        val c = repo.open(id, chapId)
        // The saved block is exact only for the same chapter at the same revision.
        val unchanged = pos != null && pos.chapter == c.chapter.id && pos.revision == c.chapter.revision && choice != "server"
        // Without a local place, or when the server place is asked for, the work's progress in this chapter is used.
        var fraction = 0.0
        if (choice == "server" || pos == null) {
            // The work's progress applies only when it refers to the opened chapter; any other
            // chapter starts at 0.
            fraction = if (c.chapter.id == known.lastChapterId) known.lastProgress else 0.0
        }
        // Same chapter, but its text changed since the place was saved.
        val conflict = pos != null && pos.chapter == c.chapter.id && pos.revision != c.chapter.revision && choice != "server"
        val restored = if (conflict) {
            // Only reached when pos is non-null; the text search runs off the calling thread.
            withContext(Dispatchers.Default) { TextProcessing.blockAtFraction(c.blocks, pos!!.fraction) }
        } else 0
        // A target element wins, then text anchors, an explicit block and finally the saved place.
        val block = if (!targetId.isNullOrBlank()) {
            // indexOfFirst gives -1 when no block holds the id, so this falls back to block 0.
            c.blocks.indexOfFirst { it.id == targetId || Jsoup.parseBodyFragment(it.html).getElementById(targetId) != null }
                .coerceAtLeast(0)
        } else if (anchors != null) {
            TextProcessing.restoreBlock(c.blocks, anchors)
        } else if (blockOverride != null) {
            // For an empty chapter lastIndex is -1, and the coerceAtLeast keeps coerceIn's bounds
            // valid.
            blockOverride.coerceIn(0, c.blocks.lastIndex.coerceAtLeast(0))
        } else if (conflict) {
            restored
        } else if (unchanged) {
            pos!!.block.coerceIn(0, (c.blocks.size - 1).coerceAtLeast(0))
        } else if (fraction > 0.0) {
            TextProcessing.blockAtFraction(c.blocks, fraction)
        } else {
            0
        }
        mutable.update {
            it.copy(
                work = c.work, chapters = c.chapters, reader = c,
                readerBlock = block,
                dirty = false,
                notice = if (conflict) "Текст главы обновлён. Позиция восстановлена по тексту, либо открыто начало главы." else null,
                finished = unchanged && pos!!.fraction >= 1.0 || !unchanged && fraction >= 1.0,
                readerOpenId = it.readerOpenId + 1
            )
        }
        // A return place set for this work stays; otherwise it comes from the stored one, if any.
        val stored = repo.dao.get(repo.owner(id), "return:" + c.work.bookUuid)
            ?.let { a -> runCatching { JSONObject(a.value) }.getOrNull() }
        // A return place from another work is dropped.
        returnPoint = returnPoint?.takeIf { it.first == id }
            ?: stored?.let { Triple(id, it.getInt("chapter"), it.getInt("block")) }
        mutable.update { it.copy(returnPoint = returnPoint != null) }
        if (listenOnOpen) {
            app.speech.load(c)
            app.speech.play()
        }
    }
}
