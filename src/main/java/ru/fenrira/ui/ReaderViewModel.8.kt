package ru.fenrira.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.Work
import ru.fenrira.speech.SpeechService

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private var importJob: Job? = null
    private var saveJob: Job? = null
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    private val viewedBooks = mutableMapOf<Int, Pair<Work, List<Chapter>>>()

    fun cancelImport() {
        // Only requests cancellation; it does not wait for the import to stop.
        importJob?.cancel()
    }

    fun setShelfState(work: Work, value: String) {
        perform {
            val owner = repo.owner(work.id)
            // A missing shelf row fails with an error; no row is created.
            val book = repo.dao.shelfBook(owner, work.id)
                ?: error("\u041a\u043d\u0438\u0433\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430")
            repo.dao.putShelf(book.copy(shelfState = value))
            // Only the currently selected work is refreshed, and only if it is this one.
            mutable.update { state ->
                state.copy(
                    selected = state.selected?.takeIf { it.id == work.id }?.copy(shelfState = value)
                        ?: state.selected,
                )
            }
        }
    }

    fun setCollections(work: Work, value: String) {
        perform {
            val owner = repo.owner(work.id)
            val book = repo.dao.shelfBook(owner, work.id)
                ?: error("\u041a\u043d\u0438\u0433\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430")
            repo.dao.putShelf(book.copy(collections = value))
        }
    }

    fun removeFromShelf(work: Work) {
        perform {
            // Waits until any running save has actually finished cancelling, so it cannot write
            // again after the book is hidden or removed below.
            saveJob?.cancelAndJoin()
            // Stop speech if it is reading the book being removed.
            val content = speech.value.content
            if (content?.work?.id == work.id) {
                app.speech.clear()
                app.stopService(Intent(app, SpeechService::class.java))
            }
            // Zero counts as a shelf id here, not a local one.
            if (work.id >= 0) {
                // Shelf books are only hidden, not deleted.
                val book = repo.dao.shelfBook(repo.user(), work.id)
                    ?: error("\u041a\u043d\u0438\u0433\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430")
                repo.dao.putShelf(book.copy(hidden = true))
            } else {
                // Negative ids are local books: drop the file and its reading position.
                app.personal.removeLocal(work.id)
                app.preferences.resetBook(work.bookUuid)
            }
            // Drop the cached work and chapters so a later open reads them afresh.
            viewedBooks.remove(work.id)
            // Selection and chapters are cleared even when a different book was selected.
            mutable.update { state ->
                state.copy(
                    library = state.library.filter { it.id != work.id },
                    selected = null,
                    chapters = null,
                )
            }
        }
    }

    fun restoreHidden() {
        perform {
            val userId = repo.sessions.read()?.userId
            val hidden = repo.dao.shelfSnapshot()
                .filter { userId != null && it.owner == userId && it.hidden }
            for (book in hidden) {
                repo.dao.putShelf(book.copy(hidden = false))
            }
            loadLibrary()
        }
    }
}
