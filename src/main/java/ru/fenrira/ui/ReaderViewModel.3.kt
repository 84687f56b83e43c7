package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.Author
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.Work

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    val repo: ReaderStore = app.repository

    private val mutable = MutableStateFlow(
        loadPreferences().copy(
            destination = if (stored.token.isNullOrBlank()) ReaderDestination.CONNECTION else ReaderDestination.LIBRARY,
            isPreparing = true,
        )
    )
    val state: StateFlow<UiState> = mutable

    private val viewedBooks = mutableMapOf<Int, Pair<Work, List<Chapter>>>()
    private var libraryJob: Job? = null

    fun refresh() {
        // Only one library load runs at a time; a newer refresh cancels the older one.
        libraryJob?.cancel()
        libraryJob = viewModelScope.launch {
            mutable.update { it.copy(isRefreshing = true) }
            try {
                loadLibrary()
            } catch (cause: CancellationException) {
                // Cancelling an older refresh must propagate, not be shown as a refresh error.
                throw cause
            } catch (cause: Exception) {
                val reconnect = cause is ReaderException &&
                    cause.code in setOf("InvalidToken", "ExpiredToken")
                if (reconnect) {
                    // Playback is cleared only for a remote book (positive id); a local book keeps
                    // playing after the session ends.
                    if (speech.value.content?.work?.let { it.id > 0 } == true) {
                        app.speech.clear()
                    }
                    app.vault.clear()
                    // Cached books and chapters came from the ended session.
                    viewedBooks.clear()
                    // The session is gone: only local books (negative ids) stay in the library.
                    mutable.update {
                        it.copy(
                            isAuthorized = false,
                            library = it.library.filter { work -> work.id < 0 },
                            error = "Сессия AT истекла. Локальные книги доступны.",
                        )
                    }
                } else {
                    mutable.update { it.copy(error = cause.message ?: "Не удалось обновить библиотеку") }
                }
            } finally {
                mutable.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun select(id: Int) = perform {
        val cached = viewedBooks[id]
        // When switching books, show the cached copy at once; for the same book, keep what is
        // shown until fresh data arrives.
        if (state.value.selected?.id != id) {
            mutable.update { it.copy(selected = cached?.first, chapters = cached?.second.orEmpty()) }
        }
        val work = repo.work(id)
        // The overview belongs to the previous work, so it is dropped.
        mutable.update { it.copy(selected = work, overviewHtml = null) }
        val chapters = repo.chapters(id)
        // Cached only after both the work and its chapters have loaded.
        viewedBooks[id] = work to chapters
        mutable.update { it.copy(chapters = chapters) }
    }

    fun loadSeries(work: Work) = perform {
        // Cleared first so the previous work's series never shows under this one.
        mutable.update { it.copy(seriesWorks = emptyList(), seriesIncomplete = false) }
        val result = repo.series(work)
        mutable.update { it.copy(seriesWorks = result.works, seriesIncomplete = result.incomplete) }
    }

    fun loadAuthor(author: Author) = perform {
        mutable.update { it.copy(authorQuery = author, authorWorks = emptyList(), authorIncomplete = false) }
        val result = repo.author(author)
        mutable.update { it.copy(authorWorks = result.works, authorIncomplete = result.incomplete) }
    }

}
