package ru.fenrira.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrira.data.LibraryBackup
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.Work

class ReaderViewModel(
    application: Application,
    val repo: ReaderStore,
) : AndroidViewModel(application) {
    private var credentials: Pair<String, String>? = null
    private var saveJob: Job? = null
    private var searchJob: Job? = null
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    private val viewedBooks = mutableMapOf<Int, Pair<Work, List<Chapter>>>()

    fun findText(query: String) {
        // Nothing is searched when no book is open.
        val reader = state.value.reader ?: return
        // Only one text search runs at a time.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            mutable.update {
                it.copy(
                    bookSearchResults = emptyList(),
                    bookSearchStatus = "Поиск по загруженному тексту",
                    bookSearchInProgress = true,
                )
            }
            try {
                val result = app.personal.search(repo, reader.work.id, query)
                mutable.update { it.copy(bookSearchResults = result.first, bookSearchStatus = result.second) }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer search is not caught below and shown as
                // an error status.
                throw e
            } catch (e: Exception) {
                // An exception without a message leaves an empty status.
                mutable.update { it.copy(bookSearchStatus = e.message ?: "") }
            } finally {
                // Runs on success, failure and cancellation alike.
                mutable.update { it.copy(bookSearchInProgress = false) }
            }
        }
    }

    fun backup(uri: Uri, includeBooks: Boolean) {
        perform {
            // Flush first so the save joined below includes the latest position.
            flushPosition()
            // Wait for the pending position save before exporting.
            saveJob?.join()
            app.speech.pause()
            val message = LibraryBackup(app.personal, app.preferences)
                .export(uri, includeBooks, settings.value)
            mutable.update { it.copy(backupMessage = message) }
        }
    }

    fun restore(uri: Uri) {
        perform {
            app.speech.clear()
            // Cancelled rather than joined, so a pending save cannot run after the restore.
            saveJob?.cancelAndJoin()
            val message = LibraryBackup(app.personal, app.preferences).restore(uri)
            // Cached books are from before the restore, so they are dropped before the library
            // reloads.
            viewedBooks.clear()
            loadLibrary()
            mutable.update { it.copy(backupMessage = message) }
        }
    }

    override fun onCleared() {
        credentials = null
        super.onCleared()
    }
}
