/*
 * Holds the reader screen's whole UI state in one MutableStateFlow and turns user actions into
 * changes to it. Most actions run through perform, which keeps one cancellable operation at a
 * time, manages the busy and error fields, and on an expired-token error drops the session so that
 * only local books (negative ids) remain. Library loads, imports, text searches, position saves
 * and the delayed sync each keep their own Job field, so a new request of the same kind cancels
 * the previous one or is skipped. Position saves go through saveJob, which open, backup, restore
 * and removal wait for or cancel before they read or change stored data. Speech state from
 * app.speech is collected to reapply per-book settings when the spoken book changes.
 */
package ru.fenrira.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import ru.fenrira.ReaderApp
import ru.fenrira.data.Bookmark
import ru.fenrira.data.CacheEntry
import ru.fenrira.data.DownloadWorker
import ru.fenrira.data.LibraryBackup
import ru.fenrira.data.OfflineImages
import ru.fenrira.data.ReaderSettings
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.Author
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.TextProcessing
import ru.fenrira.domain.Work
import ru.fenrira.speech.SpeechService
import ru.fenrira.speech.SpeechState

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Login and password held between the first login call and the two-factor code. Cleared on
     * success, cancelLogin, logout, token expiry and onCleared.
     */
    private var credentials: Pair<String, String>? = null
    /**
     * While this job is active, importBooks ignores new calls.
     */
    private var importJob: Job? = null
    /**
     * The running refresh; each refresh cancels it before starting a new one.
     */
    private var libraryJob: Job? = null
    /**
     * Job of the current perform block; each perform cancels it, so at most one such operation
     * runs.
     */
    private var operation: Job? = null
    /**
     * Raised by every perform call; a finishing operation clears busy only if its captured value
     * still matches.
     */
    private var operationSerial: Int = 0
    // The open held back while the user chooses between the local and the server place: (workId, chapter).
    private var pendingOpen: Pair<Int, Int?>? = null
    /**
     * (workId, chapterId, block) that rememberReturn saves before a jump; open keeps it only while
     * the same work is opened.
     */
    private var returnPoint: Triple<Int, Int, Int>? = null
    // The pending progress save: open() awaits it first, so it doesn't read a position before it lands.
    private var saveJob: Job? = null
    /**
     * Current text search; findText cancels it before starting another.
     */
    private var searchJob: Job? = null
    /**
     * Pending delayed sync; syncSoon does not start a second one while it is active.
     */
    private var syncJob: Job? = null

    /**
     * The cast requires the application to be a ReaderApp; any other Application fails here when
     * the view model is built.
     */
    val app = application as ReaderApp
    val repo: ReaderStore = app.repository
    /**
     * signedIn starts from whether the vault holds a stored value; internal so the collector
     * classes given this view model can update it.
     */
    internal val mutable = MutableStateFlow(UiState(signedIn = app.vault.read() != null))
    val state: StateFlow<UiState> = mutable.asStateFlow()
    /**
     * Eagerly shared, so settings.value is current when changeSettings reads it; it is
     * ReaderSettings() until the first emission.
     */
    val settings: StateFlow<ReaderSettings> = app.preferences.flow
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReaderSettings())
    /** Settings of the currently open book, switched whenever the open book changes. */
    val bookSettings: StateFlow<ReaderSettings> = OpenBookUuidFlow(state)
        .distinctUntilChanged()
        .flatMapLatest { id ->
            if (id.isEmpty()) kotlinx.coroutines.flow.flowOf(ReaderSettings())
            else bookPreferences(id)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReaderSettings())
    /**
     * Shared speech controller state, read by position, addBookmark, showSpeech and the init
     * collector.
     */
    val speech: StateFlow<SpeechState> = app.speech.state

    /**
     * Trusted code returned with a two-factor challenge and sent back on the next authenticate
     * call; reset to "" whenever the login ends.
     */
    private var trusted: String = ""

    /**
     * Work and chapter list per work id, so select can show a book at once while fresh data loads;
     * cleared whenever the session changes or a backup is restored.
     */
    private val viewedBooks: MutableMap<Int, Pair<Work, List<Chapter>>> = LinkedHashMap()

    /**
     * Starts the first library load, then three collectors that live as long as viewModelScope.
     */
    init {
        refresh()
        viewModelScope.launch {
            // Shelf changes reach the UI state through LocalShelfCollector, including books
            // imported while a library load is running.
            repo.dao.shelf().collect(LocalShelfCollector(this@ReaderViewModel))
        }
        viewModelScope.launch {
            // Download table changes are handed to CacheSnapshotCollector.
            repo.dao.downloads().collect(CacheSnapshotCollector(this@ReaderViewModel))
        }
        viewModelScope.launch {
            // Remembers the previous speech state across emissions.
            var previous: SpeechState? = null
            val follow = SpeechStateCollector(this@ReaderViewModel)
            // On the first emission previous is null: speech settings are reapplied only if that
            // first state already has a book, because null equals null otherwise.
            speech.collect { current ->
                if (previous?.content?.work?.bookUuid != current.content?.work?.bookUuid) {
                    // Compared by bookUuid, so a new chapter of the same book does not reload the
                    // settings; a switch to another book does.
                    restoreSpeechConfiguration()
                }
                previous = current
                // Every state, changed book or not, is passed on after the comparison.
                follow.emit(current)
            }
        }
    }

    fun dismissError() {
        mutable.update { it.copy(error = null) }
    }

    fun dismissNotice() {
        mutable.update { it.copy(notice = null) }
    }

    fun dismissImportMessage() {
        // While an import runs, its progress message stays and this call does nothing.
        if (!state.value.importing) mutable.update { it.copy(importMessage = null) }
    }

    /** Re-applies the settings of the book being spoken to the speech controller. */
    fun restoreSpeechConfiguration() {
        // The book uuid is read when the coroutine runs, and first() takes the currently stored
        // settings rather than following later changes.
        viewModelScope.launch {
            app.speech.configure(
                app.preferences.forBook(speech.value.content?.work?.bookUuid.orEmpty()).first()
            )
        }
    }

    fun changeSpeechSpeed(value: Float) {
        // Captured before launching, so the speed is stored for the book being spoken at the time
        // of the call, even if speech moves on before the coroutine runs.
        val bookUuid = speech.value.content?.work?.bookUuid.orEmpty()
        viewModelScope.launch {
            // Stores the speed first; the configure call then rereads the book's settings so the
            // controller gets the stored value.
            SpeechSpeedChange(bookUuid, this@ReaderViewModel, value)()
            app.speech.configure(
                app.preferences.forBook(bookUuid).first()
            )
        }
    }

    /**
     * Example: perform A gets serial 1, then perform B gets serial 2 and cancels A. A's finally
     * sees 1 != 2 and leaves busy set; only B clears it when it ends.
     */
    private fun perform(block: suspend () -> Unit) {
        val serial = ++operationSerial
        // Cancelling the old job does not wait for it; its finally may still run after the new job
        // has set busy.
        operation?.cancel()
        operation = viewModelScope.launch {
            mutable.update {
                it.copy(
                    busy = true,
                    error = null,
                )
            }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only these two ReaderException codes end the session; any other failure becomes
                // a plain error message.
                if (
                    error is ReaderException &&
                    (error.code == "InvalidToken" || error.code == "ExpiredToken")
                ) {
                    // Speech is cleared only when it is reading a service book (positive id);
                    // local books keep playing.
                    speech.value.content
                        ?.work
                        ?.id
                        ?.takeIf { it > 0 }
                        ?.let { app.speech.clear() }
                    // The stored session, the book cache and any half-finished two-factor login
                    // are all dropped together.
                    app.vault.clear()
                    viewedBooks.clear()
                    credentials = null
                    trusted = ""
                    mutable.update {
                        it.copy(
                            signedIn = false,
                            error = "\u0421\u0435\u0441\u0441\u0438\u044f AT \u0438\u0441\u0442\u0435\u043a\u043b\u0430. \u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043a\u043d\u0438\u0433\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b.",
                            library = it.library.filter { work -> work.id < 0 },
                            // As at logout: a service book's card can't be shown without a session.
                            selected = it.selected?.takeIf { work -> work.id < 0 },
                        )
                    }
                } else {
                    // An exception without a message gets a fixed fallback text.
                    mutable.update {
                        it.copy(error = error.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435")
                    }
                }
            } finally {
                // Only the most recent operation clears the busy flag.
                if (serial == operationSerial) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    /**
     * On the first call the arguments are used. If the server answers without a token but with a
     * twoFactorType, the pair and trusted code are kept and the UI asks for the code. A second
     * call with the code then reuses the kept pair, whatever login and password it is given.
     */
    fun login(login: String, password: String, code: String = "") {
        val bundle = credentials ?: Pair(login, password)
        perform {
            val result =
                repo.authenticate(
                    bundle.first,
                    bundle.second,
                    code,
                    trusted,
                )
            // No token and no challenge type raises a LoginIncomplete ReaderException, which
            // perform shows as an error.
            if (result.token == null) {
                val challenge =
                    result.twoFactorType
                        ?: throw ReaderException("LoginIncomplete", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b \u0432\u0445\u043e\u0434")
                // Kept only on the challenge path, so the next login call with a code sends the
                // same credentials.
                credentials = bundle
                trusted = result.trustedCode.orEmpty()
                mutable.update {
                    it.copy(twoFactorType = challenge)
                }
            } else {
                // Successful sign-in: the cache and challenge data from any earlier session are
                // dropped before the library is loaded.
                viewedBooks.clear()
                credentials = null
                trusted = ""
                mutable.update {
                    // busy is set again here because loadLibrary still runs inside this perform;
                    // its finally clears it.
                    it.copy(signedIn = true, busy = true, twoFactorType = null)
                }
                loadLibrary()
            }
        }
    }

    /**
     * The cancelled operation's finally can also clear busy, since no new perform changed the
     * serial; busy is cleared here as well, without waiting.
     */
    fun cancelLogin() {
        operation?.cancel()
        credentials = null
        trusted = ""
        mutable.update {
            it.copy(
                busy = false,
                error = null,
                twoFactorType = null,
            )
        }
    }

    /**
     * Used by perform actions and by refresh, so its errors reach whichever caller runs it.
     */
    private suspend fun loadLibrary() {
        val result = repo.library()
        val downloaded = repo.downloadedWorkIds()
        // Example: the list holds local books -5 and -3, and the result has -3 and 10. Only -5 is
        // kept from the old list, so the new library is [-5, -3, 10]. Service books from the old
        // list are always replaced.
        mutable.update {
            it.copy(
                cached = result.cached,
                // The result's local books were read when the load began; one imported meanwhile
                // (the shelf's collector added it) stays.
                library = it.library.filter { work -> work.id < 0 && result.works.none { w -> w.id == work.id } } + result.works,
                downloaded = downloaded,
            )
        }
        // Each successful load schedules a background sync.
        syncSoon()
    }

    /**
     * Runs outside perform: it uses libraryLoading rather than busy and does not cancel the
     * current operation.
     */
    fun refresh() {
        libraryJob?.cancel()
        libraryJob = viewModelScope.launch {
            mutable.update { it.copy(libraryLoading = true) }
            try {
                loadLibrary()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Same token codes as in perform, with the same result: session cleared and only
                // local books kept.
                val reconnect = cause is ReaderException &&
                    cause.code in setOf("InvalidToken", "ExpiredToken")
                if (reconnect) {
                    // Speech is cleared only when it reads a service book.
                    if (speech.value.content?.work?.let { it.id > 0 } == true) {
                        app.speech.clear()
                    }
                    app.vault.clear()
                    viewedBooks.clear()
                    // The session is gone: only local books (negative ids) stay in the library.
                    mutable.update {
                        it.copy(
                            signedIn = false,
                            library = it.library.filter { work -> work.id < 0 },
                            selected = it.selected?.takeIf { work -> work.id < 0 },
                            error = "Сессия AT истекла. Локальные книги доступны.",
                        )
                    }
                } else {
                    // Other failures keep the library as it is and only show a message.
                    mutable.update { it.copy(error = cause.message ?: "Не удалось обновить библиотеку") }
                }
            } finally {
                // Cleared on every exit, cancellation included.
                mutable.update { it.copy(libraryLoading = false) }
            }
        }
    }

    /**
     * When another work is picked, its cached copy is shown first, or null and no chapters if
     * there is none. The fresh work is shown as soon as it arrives, before its chapters are
     * fetched.
     */
    fun select(id: Int) = perform {
        val cached = viewedBooks[id]
        if (state.value.selected?.id != id) {
            mutable.update { it.copy(selected = cached?.first, chapters = cached?.second.orEmpty()) }
        }
        val work = repo.work(id)
        mutable.update { it.copy(selected = work) }
        val chapters = repo.chapters(id)
        // The cache is filled only after both requests succeed.
        viewedBooks[id] = work to chapters
        mutable.update { it.copy(chapters = chapters) }
    }

    /**
     * The old series is cleared first, so a slow or failed load does not leave the previous work's
     * series on screen.
     */
    fun loadSeries(work: Work) = perform {
        mutable.update { it.copy(series = emptyList(), seriesIncomplete = false) }
        val result = repo.series(work)
        mutable.update { it.copy(series = result.works, seriesIncomplete = result.incomplete) }
    }

    /**
     * Shows the author at once with an empty list, so works of the author shown before are not
     * displayed under the new one.
     */
    fun loadAuthor(author: Author) = perform {
        mutable.update { it.copy(author = author, authorWorks = emptyList(), authorIncomplete = false) }
        val result = repo.author(author)
        mutable.update { it.copy(authorWorks = result.works, authorIncomplete = result.incomplete) }
    }

    /** Loads a work into the reader, picks the block to show and starts speech when [listenOnOpen] is set. */
    fun open(id: Int, chapter: Int? = null, choice: String? = null, blockOverride: Int? = null,
             anchors: String? = null, targetId: String? = null, listenOnOpen: Boolean = false) = perform {
        // Let the previous chapter's progress land before we read positions.
        saveJob?.join()
        // Opening another work drops the search state of the previous one.
        if (state.value.reader?.work?.id != id) {
            // Only the search of the previous work is cancelled; reopening the same work keeps its
            // hits.
            searchJob?.cancel()
            mutable.update { it.copy(searchHits = emptyList(), searchMessage = "") }
        }
        // The reader is cleared so the old chapter is not shown while the new one loads.
        mutable.update { it.copy(reader = null) }
        val known = repo.work(id)
        val dao = repo.dao
        // Positions and return points are stored per owner, as returned by repo.owner for this
        // work id.
        val owner = repo.owner(id)
        // The place is saved per view: reading and listening keep their own positions.
        val saved = if (chapter != null) {
            // A requested chapter uses that chapter's saved place; otherwise the work's latest
            // place for this view is used.
            dao.chapterPosition(owner, id, chapter, if (listenOnOpen) "speech" else "read")
        } else {
            dao.position(owner, id, if (listenOnOpen) "speech" else "read")
        }
        // With a single candidate this is just saved, or null when nothing was saved.
        val pos = listOfNotNull(saved).maxByOrNull { it.updated }
        // Time of the work's last read; an empty or broken date counts as 0.
        val lastRead = runCatching { Instant.parse(known.lastRead).toEpochMilli() }.getOrDefault(0L)
        // A dirty local place older than the work's last read that points elsewhere: ask which place to open.
        if (id > 0 && chapter == null && choice == null && pos != null && pos.dirty && lastRead > pos.updated) {
            val pendingChapter = pos.chapter
            val viewed = known.lastChapterId
            val moved = viewed == null || pendingChapter != viewed ||
                abs(pos.fraction - known.lastProgress) > 0.05
            if (moved) {
                // Kept for resolveConflict, which calls open again with a choice. A non-null
                // choice skips this check.
                pendingOpen = id to chapter
                mutable.update { it.copy(conflict = true) }
                // The reader stays null until the user picks a place or dismisses the question.
                return@perform
            }
        }
        // An explicit chapter wins; otherwise the server's last chapter when "server" was chosen,
        // else the saved chapter. Null when there is neither.
        val chapId = chapter
            ?: if (choice == "server") known.lastChapterId else pos?.chapter
        // The chapter actually opened may differ from chapId, so the checks below compare against
        // c.chapter.
        val c = repo.open(id, chapId)
        // The saved block is exact only for the same chapter at the same revision.
        val unchanged = pos != null && pos.chapter == c.chapter.id && pos.revision == c.chapter.revision && choice != "server"
        // Without a local place, or when the server place is asked for, the work's progress in this chapter is used.
        var fraction = 0.0
        if (choice == "server" || pos == null) {
            // The server's progress applies only if the opened chapter is the one the server last
            // recorded; otherwise reading starts at 0.
            fraction = if (c.chapter.id == known.lastChapterId) known.lastProgress else 0.0
        }
        // Same chapter, but its text changed since the place was saved.
        val conflict = pos != null && pos.chapter == c.chapter.id && pos.revision != c.chapter.revision && choice != "server"
        // Runs on Dispatchers.Default, off the main thread.
        val restored = if (conflict) {
            withContext(Dispatchers.Default) { restoredBlock(c, pos) }
        } else 0
        // A target element wins, then text anchors, an explicit block and finally the saved place.
        val block = if (!targetId.isNullOrBlank()) {
            // Matches either a block's own id or an element with that id inside the block's HTML.
            // A miss (-1) becomes block 0.
            c.blocks.indexOfFirst { it.id == targetId || Jsoup.parseBodyFragment(it.html).getElementById(targetId) != null }
                .coerceAtLeast(0)
        } else if (anchors != null) {
            TextProcessing.restoreBlock(c.blocks, anchors)
        } else if (blockOverride != null) {
            // With no blocks, lastIndex is -1 and the range becomes 0..0, so the index is always 0
            // or more.
            blockOverride.coerceIn(0, c.blocks.lastIndex.coerceAtLeast(0))
        } else if (conflict) {
            restored
        } else if (unchanged) {
            // pos is non-null here because unchanged requires it; the block is clamped because the
            // chapter may now be shorter.
            pos!!.block.coerceIn(0, (c.blocks.size - 1).coerceAtLeast(0))
        } else if (fraction > 0.0) {
            // Used only when there is no exact saved block but a fraction above 0.
            TextProcessing.blockAtFraction(c.blocks, fraction)
        } else {
            0
        }
        // readerOpenId grows on every open, so the UI can tell a new open from a repeat of the
        // same chapter.
        mutable.update {
            it.copy(
                selected = c.work, chapters = c.chapters, reader = c,
                readBlock = block,
                conflict = false,
                notice = if (conflict) "Текст главы обновлён. Позиция восстановлена по тексту, либо открыто начало главы." else null,
                readCompleted = unchanged && pos!!.fraction >= 1.0 || !unchanged && fraction >= 1.0,
                readerOpenId = it.readerOpenId + 1
            )
        }
        // A return place set for this work stays; otherwise it comes from the stored one, if any.
        val stored = repo.dao.get(repo.owner(id), "return:" + c.work.bookUuid)
            ?.let { entry -> runCatching { JSONObject(entry.value) }.getOrNull() }
        // A JSON entry that fails to parse gives null, and then no return point is restored from
        // storage.
        returnPoint = returnPoint?.takeIf { it.first == id }
            ?: stored?.let { Triple(id, it.getInt("chapter"), it.getInt("block")) }
        mutable.update { it.copy(canReturn = returnPoint != null) }
        // Speech starts only after the new state is published, with the same loaded chapter the
        // reader shows.
        if (listenOnOpen) {
            app.speech.load(c)
            app.speech.play()
        }
    }

    /**
     * Does nothing if no open is waiting. "local" skips the conflict check and uses the saved
     * chapter.
     */
    fun resolveConflict(server: Boolean) {
        val (id, chapter) = pendingOpen ?: return
        pendingOpen = null
        open(id, chapter, if (server) "server" else "local")
    }

    /**
     * Drops the waiting open; the reader stays closed.
     */
    fun dismissConflict() {
        pendingOpen = null
        mutable.update { it.copy(conflict = false) }
    }

    /**
     * Service works (id 0 or above) are not saved without a session. readCompleted survives only
     * if the block stays the same. Example: completed at block 50, position(50) keeps the flag and
     * saves nothing, while position(49) clears it and saves.
     */
    fun position(block: Int) {
        val reader = state.value.reader ?: return
        if (reader.work.id >= 0 && repo.sessions.read() == null) return
        mutable.update { it.copy(readBlock = block, readCompleted = it.readCompleted && block == it.readBlock) }
        // A plain position save would overwrite the completed record, as in flushPosition().
        if (state.value.readCompleted) return
        // While speech follows this chapter with auto-scroll, it keeps the position itself.
        if (speech.value.playing && bookSettings.value.autoScroll &&
            speech.value.content?.work?.id == reader.work.id && speech.value.content?.chapter?.id == reader.chapter.id
        ) return
        // The owner is resolved before launching, so the save goes to the account current at this
        // call.
        val owner = repo.owner(reader.work.id)
        // Only the latest block is written; a save that has not finished yet is cancelled.
        saveJob?.cancel()
        saveJob = viewModelScope.launch { savePosition(reader, owner, block) }
    }
    /**
     * Same checks as position, but saves the block already in the state, for use before leaving
     * the current place.
     */
    fun flushPosition() {
        val reader = state.value.reader ?: return
        if (reader.work.id >= 0 && repo.sessions.read() == null) return
        if (state.value.readCompleted) return
        if (speech.value.playing && bookSettings.value.autoScroll &&
            speech.value.content?.work?.id == reader.work.id && speech.value.content?.chapter?.id == reader.chapter.id
        ) return
        val block = state.value.readBlock
        val owner = repo.owner(reader.work.id)
        saveJob?.cancel()
        // Calls the three-argument flushPosition overload, not this method.
        saveJob = viewModelScope.launch { flushPosition(reader, owner, block) }
    }

    /**
     * The pending save is cancelled first, so it cannot land after the completed record and
     * overwrite it.
     */
    fun completed() {
        val reader = state.value.reader ?: return
        saveJob?.cancel()
        mutable.update { it.copy(readCompleted = true) }
        viewModelScope.launch {
            // The last block index, at least 0 when the chapter has no blocks, is stored with the
            // completion flag set.
            repo.saveRead(reader, (reader.blocks.size - 1).coerceAtLeast(0), true)
            syncSoon()
        }
    }

    /**
     * At most one sync waits at a time. Example: calls at 0 s and 10 s lead to a single sync at 30
     * s; a call after that sync starts waits another 30 s.
     */
    fun syncSoon() {
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch {
            // Cancelled during this wait by logout, so no sync runs for an account that signed
            // out.
            delay(30_000)
            try {
                repo.sync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Sync failures are ignored.
            }
        }
    }

    /**
     * A null block is passed on as is to the speech controller's load.
     */
    fun play(block: Int? = null) {
        val reader = state.value.reader ?: return
        // Any failure while loading or starting speech is shown through the error field.
        viewModelScope.launch { try { app.speech.load(reader, block); app.speech.play() } catch (error: Exception) { mutable.update { it.copy(error = error.message) } } }
    }

    fun toggleSpeech() {
        // Pauses while playing; otherwise starts speech for the open chapter.
        if (speech.value.playing) app.speech.pause() else play()
    }

    fun changeSettings(update: (ReaderSettings) -> ReaderSettings) {
        // The update is applied to settings.value at the time of the call, and the result is
        // stored.
        viewModelScope.launch { app.preferences.update(update(settings.value)) }
    }

    fun changeBookSettings(update: (ReaderSettings) -> ReaderSettings) {
        // The reader's work comes first, then the selected one; without a non-blank uuid nothing
        // is stored.
        val id = (state.value.reader?.work ?: state.value.selected)?.bookUuid?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch { app.preferences.updateBook(id, update(bookSettings.value)) }
    }

    /** Сбрасывает персональные настройки текущей книги. */
    fun resetBookSettings() {
        // Same choice of book as changeBookSettings.
        val bookUuid = (state.value.reader?.work ?: state.value.selected)?.bookUuid ?: return
        viewModelScope.launch { app.preferences.resetBook(bookUuid) }
    }

    fun download(id: Int) {
        // Enqueued for the current user and work id.
        DownloadWorker.enqueue(app, repo.user(), id)
    }

    fun cancelDownload(id: Int) {
        // Cancels the unique work whose name DownloadWorker.name builds from the user and work id.
        WorkManager.getInstance(app).cancelUniqueWork(DownloadWorker.name(repo.user(), id))
    }

    /**
     * The user is read once, so every step works on the same account. The two-argument
     * cancelDownload overload runs on the IO dispatcher before images and the stored copy are
     * removed.
     */
    fun removeDownload(id: Int) { perform {
        val user = repo.user()
        withContext(Dispatchers.IO) { cancelDownload(user, id) }
        OfflineImages.removeWork(app, user, id, repo.dao)
        repo.removeDownload(id)
        // The downloaded set is read again from the repository rather than edited in place.
        mutable.update { it.copy(downloaded = repo.downloadedWorkIds()) }
    } }

    fun logout() {
        // Pending jobs are cancelled synchronously before the session ends, so no position save,
        // sync or library load runs afterwards for it.
        viewedBooks.clear(); operation?.cancel(); saveJob?.cancel(); syncJob?.cancel(); libraryJob?.cancel()
        credentials = null; trusted = ""
        // Озвучку серверной книги останавливаем; локальные книги (id < 0) переживают выход.
        speech.value.content?.work?.takeIf { it.id > 0 }?.let {
            // Speech of a service book is cleared and its foreground service stopped.
            app.speech.clear(); app.stopService(Intent(app, SpeechService::class.java))
        }
        perform {
            val user = repo.user()
            // The user is captured before repo.logout, so account work and images are removed for
            // the account being left.
            withContext(Dispatchers.IO) { cancelAccountWork(user) }
            // В состоянии остаются только локальные книги (id < 0).
            mutable.update { current -> 
                val selectedLocal = current.selected?.takeIf { it.id < 0 }
                // A reader showing a local book stays open; a service book's reader is closed.
                val readerLocal = current.reader?.takeIf { it.work.id < 0 }
                current.copy(signedIn=false, 
                    library=current.library.filter { it.id < 0 }, selected=selectedLocal, 
                    chapters=if (selectedLocal != null) current.chapters else emptyList(), 
                    reader=readerLocal) 
            }
            // Runs after the state already shows signed out; the reload then brings back the local
            // books.
            repo.logout()
            OfflineImages.clear(app, user)
            loadLibrary()
        }
    }

    // Imports the files one at a time, reporting progress and a final summary through the UI state.
    // A call made while an earlier import is still running is ignored.
    fun importBooks(uris: List<Uri>, encoding: String?) {
        if (importJob?.isActive == true) return
        // Each file is handled in order, and the counters below belong to this run only.
        importJob = viewModelScope.launch {
        mutable.update {
            it.copy(
                importing = true,
                importMessage = "Подготовка импорта",
                error = null
            )
        }
        var added = 0
        var duplicates = 0
        val errors = mutableListOf<String>()
        // A linked set keeps warnings in the order they came and drops repeated texts.
        val warnings = linkedSetOf<String>()
        try {
            uris.forEachIndexed { index, uri ->
                mutable.update {
                    it.copy(
                        importMessage = "Добавление ${index + 1} из ${uris.size}"
                    )
                }
                // Each file is wrapped on its own, so one bad file is counted as an error and the
                // rest still import.
                runCatching {
                    app.personal.import(uri, encoding)
                }.onSuccess { result ->
                    if (result.duplicate) duplicates += 1 else added += 1
                    if (result.warning.isNotBlank()) warnings += result.warning
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) throw error
                    // Order matters: ZipException and FileNotFoundException are IOExceptions, so
                    // they and the no-space messages are checked before the generic IOException
                    // case.
                    val reason = when {
                        error is ZipException ->
                            "Архив повреждён или имеет неподдерживаемую структуру"
                        error is IOException && error.message.orEmpty().contains("ENOSPC") ->
                            "Недостаточно свободного места на устройстве"
                        error is IOException && error.message.orEmpty().contains("No space", ignoreCase = true) ->
                            "Недостаточно свободного места на устройстве"
                        error is FileNotFoundException ->
                            "Не найден исходный файл или обязательный раздел книги. Выберите файл заново"
                        error is IOException ->
                            "Не удалось прочитать или сохранить книгу. Проверьте доступ к файлу и свободное место"
                        error is IllegalArgumentException -> error.message ?: "Некорректный формат книги"
                        else -> "Не удалось распознать книгу. Проверьте формат и целостность файла"
                    }
                    // Each error names the file by its 1-based position in the list.
                    errors += "Файл ${index + 1}: $reason"
                }
            }
            // Only the first five errors are shown; with none, the error field becomes null.
            // Example: 3 added, 1 duplicate, 2 errors gives those three counts followed by any
            // warnings.
            mutable.update {
                it.copy(
                    error = errors.take(5).joinToString("\n").takeIf { text -> text.isNotBlank() },
                    importMessage = "Добавлено: $added. Уже на полке: $duplicates. Ошибок: ${errors.size}. " +
                        warnings.joinToString(" ")
                )
            }
            // Runs after the summary, so a failing reload falls to the generic catch and its
            // message replaces the error text.
            loadLibrary()
        } catch (error: CancellationException) {
            mutable.update {
                it.copy(
                    importMessage = "Импорт остановлен. Добавленные книги сохранены."
                )
            }
            // Rethrow so the coroutine still ends as cancelled; the finally block still clears
            // importing.
            throw error
        } catch (error: Exception) {
            // Reached for failures outside the per-file handling, such as in loadLibrary.
            mutable.update { it.copy(error = error.message) }
        } finally {
            mutable.update { it.copy(importing = false) }
        }
        }
    }

    /**
     * Only the running import is affected; books already added stay, as the cancellation message
     * says.
     */
    fun cancelImport() {
        importJob?.cancel()
    }

    fun setShelfState(work: Work, value: String) {
        perform {
            // The shelf row is looked up under this work's owner; a missing row raises an error
            // shown by perform.
            val owner = repo.owner(work.id)
            val book = repo.dao.shelfBook(owner, work.id)
                ?: error("\u041a\u043d\u0438\u0433\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430")
            // Only the state field of the stored row changes; its other fields are kept from the
            // copy.
            repo.dao.putShelf(book.copy(state = value))
            // Only the currently selected work is refreshed, and only if it is this one.
            mutable.update { state ->
                state.copy(
                    selected = state.selected?.takeIf { it.id == work.id }?.copy(libraryState = value)
                        ?: state.selected,
                )
            }
        }
    }

    /**
     * Calls the two-argument setCollections overload with the value first, inside perform for busy
     * and error handling.
     */
    fun setCollections(work: Work, value: String) {
        perform {
            setCollections(value, work)
        }
    }

    fun removeFromShelf(work: Work) {
        perform {
            // The pending save is cancelled and awaited, so it cannot write a position after the
            // book is removed.
            saveJob?.cancelAndJoin()
            // Stop speech if it is reading the book being removed.
            val content = speech.value.content
            if (content?.work?.id == work.id) {
                app.speech.clear()
                app.stopService(Intent(app, SpeechService::class.java))
            }
            // Service books are looked up under repo.user() as owner, and a missing row becomes an
            // error.
            if (work.id >= 0) {
                // Shelf books are only hidden, not deleted.
                val book = repo.dao.shelfBook(repo.user(), work.id)
                    ?: error("\u041a\u043d\u0438\u0433\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430")
                repo.dao.putShelf(book.copy(hidden = true))
            } else {
                // Negative ids are local books: drop the file and its reading position.
                app.personal.removeLocal(work.id)
                // Per-book settings are cleared as well, using the book's uuid.
                app.preferences.resetBook(work.bookUuid)
            }
            // Without this, select could show the removed book from the cache.
            viewedBooks.remove(work.id)
            // The selection is always cleared, even if another book was selected.
            mutable.update { state ->
                state.copy(
                    library = state.library.filter { it.id != work.id },
                    selected = null,
                    chapters = emptyList(),
                )
            }
        }
    }

    fun restoreHidden() {
        perform {
            // Without a session userId is null, the filter matches nothing and only the library
            // reload runs.
            val userId = repo.sessions.read()?.userId
            val hidden = repo.dao.shelfSnapshot()
                .filter { userId != null && it.owner == userId && it.hidden }
            for (book in hidden) {
                repo.dao.putShelf(book.copy(hidden = false))
            }
            loadLibrary()
        }
    }

    // Bookmark actions: loading the bookmark list for the open book and adding a new bookmark
    // at the reading position.
    /** Обновляет список сохранённых позиций текущей книги. */
    fun loadBookmarks() = perform {
        // Without an open reader nothing is loaded.
        val current = state.value.reader ?: return@perform
        // A blank uuid on the work falls back to the shelf row's uuid, or to "" when there is no
        // row.
        val bookUuid = current.work.bookUuid.ifBlank {
            repo.dao.shelfBook(repo.owner(current.work.id), current.work.id)?.uuid.orEmpty()
        }
        mutable.update { it.copy(bookmarks = repo.dao.bookmarks(bookUuid)) }
    }

    /**
     * Сохраняет закладку: в озвучиваемом блоке, если сейчас читается вслух эта же глава,
     * иначе в блоке, открытом в читалке.
     */
    fun addBookmark(note: String) = perform {
        // Needs an open reader; otherwise no bookmark is made.
        val current = state.value.reader ?: return@perform
        val speechState = speech.value
        val block = if (speechState.playing &&
            speechState.content?.work?.id == current.work.id &&
            speechState.content?.chapter?.id == current.chapter.id) {
            speechState.block
        } else {
            state.value.readBlock
        }
        // Same fallback as loadBookmarks, but without a shelf row the bookmark is refused with an
        // error.
        val bookUuid = current.work.bookUuid.ifBlank {
            repo.owner(current.work.id)
                .let { repo.dao.shelfBook(it, current.work.id)?.uuid }
                ?: error("Книга отсутствует на полке")
        }
        repo.dao.putBookmark(
            Bookmark(
                uuid = UUID.randomUUID().toString(),
                bookUuid = bookUuid,
                chapter = current.chapter.id,
                block = block,
                revision = current.chapter.revision,
                anchors = TextProcessing.anchors(current.blocks, block),
                note = note.trim().take(2_000).ifBlank {
                    current.blocks.getOrNull(block)?.text?.take(100) ?: current.chapter.title
                },
            )
        )
        mutable.update {
            // The list is reread from the DAO, so it includes the new bookmark.
            it.copy(notice = "Закладка сохранена", bookmarks = repo.dao.bookmarks(bookUuid))
        }
    }

    fun deleteBookmark(bookmark: Bookmark) {
        // Deleted in storage first; the UI list is then filtered by uuid instead of reloaded.
        perform {
            repo.dao.deleteBookmark(bookmark.uuid)
            mutable.update { state -> state.copy(bookmarks = state.bookmarks.filterNot { it.uuid == bookmark.uuid }) }
        }
    }

    /**
     * Example: reading work 7, chapter 3, block 20, goTo chapter 9 stores (7, 3, 20). A later goTo
     * chapter 11 keeps (7, 3, 20), because the point is only set when none exists for this work.
     */
    private fun rememberReturn() {
        val current = state.value.reader
        if (current != null) {
            // Only the first jump away within a work sets the point to return to
            if (returnPoint?.first != current.work.id) {
                val block = state.value.readBlock
                returnPoint = Triple(current.work.id, current.chapter.id, block)
                // Also persisted under "return:" plus the book uuid, where open reads it back
                // after a restart.
                viewModelScope.launch {
                    repo.dao.put(CacheEntry(
                        user = repo.owner(current.work.id),
                        key = "return:${current.work.bookUuid}",
                        value = JSONObject()
                            .put("chapter", current.chapter.id).put("block", block).toString()))
                }
            }
            mutable.update { it.copy(canReturn = true) }
        }
        // Runs even without a reader; flushPosition then returns at once.
        flushPosition()
    }

    /**
     * The return point and a save of the current place come first, then the jump; open waits for
     * that save through saveJob.
     */
    fun goTo(chapter: Int, block: Int, anchors: String? = null) {
        val current = state.value.reader ?: return
        rememberReturn()
        open(current.work.id, chapter, blockOverride = block, anchors = anchors)
    }

    /**
     * Same as goTo, but the block is found by the element id target in the chapter.
     */
    fun followLink(chapter: Int, target: String) {
        val current = state.value.reader ?: return
        rememberReturn()
        open(current.work.id, chapter, targetId = target)
    }

    /**
     * Does nothing without a return point.
     */
    fun returnToReading() {
        val point = returnPoint ?: return
        viewModelScope.launch {
            val current = state.value.reader
            val bookUuid = current?.work?.bookUuid ?: ""
            // The stored key uses the uuid of the book open now, or "" when no reader is open.
            repo.dao.deletePrefix(repo.owner(point.first), "return:$bookUuid")
            // Cleared before open, so open does not keep the point and reads it again only from
            // storage, where it was just deleted.
            returnPoint = null
            // open runs as a perform job, so it may still be loading when canReturn is set to
            // false below.
            open(point.first, point.second, blockOverride = point.third)
            mutable.update { it.copy(canReturn = false) }
        }
    }

    /**
     * Shows the spoken chapter in the reader without loading anything.
     */
    fun showSpeech() {
        val speechState = speech.value
        val content = speechState.content ?: return
        val current = state.value.reader
        // Same work: the current place becomes the return point. Another work: its place is saved
        // and no return point is kept.
        if (current?.work?.id == content.work.id) rememberReturn() else {
            flushPosition()
            returnPoint = null
        }
        // The reader takes the block being spoken, and readerOpenId grows so the UI treats this as
        // a new open.
        mutable.update {
            it.copy(
                selected = content.work,
                chapters = content.chapters,
                reader = content,
                readBlock = speechState.block,
                canReturn = returnPoint != null,
                readerOpenId = it.readerOpenId + 1,
            )
        }
    }

    /**
     * Searches the open work; with no reader nothing happens.
     */
    fun findText(query: String) {
        val reader = state.value.reader ?: return
        // Only one text search runs at a time.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            mutable.update {
                it.copy(
                    searchHits = emptyList(),
                    searchMessage = "Поиск по загруженному тексту",
                    searchBusy = true,
                )
            }
            try {
                val result = app.personal.search(repo, reader.work.id, query)
                // The result pair gives the hits and the message to show.
                mutable.update { it.copy(searchHits = result.first, searchMessage = result.second) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure only changes the search message; the error field is not touched.
                mutable.update { it.copy(searchMessage = e.message ?: "") }
            } finally {
                // Reset on every exit, including cancellation by a newer search.
                mutable.update { it.copy(searchBusy = false) }
            }
        }
    }

    fun backup(uri: Uri, includeBooks: Boolean) {
        perform {
            // flushPosition starts a save job; the join below waits for it so the export includes
            // the latest place.
            flushPosition()
            // Wait for the pending position save before exporting.
            saveJob?.join()
            // Speech is paused, not cleared, before export.
            app.speech.pause()
            // The export receives the global settings as they are now, and its returned text is
            // shown as a notice.
            val message = LibraryBackup(app.personal, app.preferences)
                .export(uri, includeBooks, settings.value)
            mutable.update { it.copy(notice = message) }
        }
    }

    fun restore(uri: Uri) {
        perform {
            // Speech is cleared and the pending save cancelled before restoring, so neither writes
            // over restored data.
            app.speech.clear()
            saveJob?.cancelAndJoin()
            val message = LibraryBackup(app.personal, app.preferences).restore(uri)
            // Cached books may be stale after the restore, so the cache is dropped and the library
            // reloaded.
            viewedBooks.clear()
            loadLibrary()
            mutable.update { it.copy(notice = message) }
        }
    }

    override fun onCleared() {
        // Clears any login held for a two-factor step when the view model is destroyed.
        credentials = null
        super.onCleared()
    }
}
