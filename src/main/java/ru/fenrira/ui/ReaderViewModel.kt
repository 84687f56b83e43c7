package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrira.ReaderApp
import ru.fenrira.data.ReaderSettings
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.Work
import ru.fenrira.speech.SpeechState

/**
 * Holds the reader screen's UI state. Shelf and download lists are copied into it from database
 * flows for as long as the view model lives.
 */
class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private var credentials: Pair<String, String>? = null
    private var importJob: Job? = null
    private var libraryJob: Job? = null
    private var operation: Job? = null
    private var operationSerial: Int = 0
    private var pendingOpen: Pair<Int, Int>? = null
    private var returnPoint: Triple<Int, Int, Int>? = null
    private var saveJob: Job? = null
    private var searchJob: Job? = null
    private var syncJob: Job? = null

    val app = application as ReaderApp
    val repo = app.repository
    /**
     * The token flag starts from whether the vault holds a value when the view model is created.
     */
    private val mutable = MutableStateFlow(UiState(hasToken = app.vault.read() != null))
    val state: StateFlow<UiState> = mutable.asStateFlow()
    val settings: StateFlow<ReaderSettings> = app.preferences.flow
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReaderSettings())
    /** Settings of the currently open book, switched whenever the open book changes. */
    val bookSettings: StateFlow<ReaderSettings> = state
        .map { it.reader?.workId ?: it.opening?.work?.id }
        .distinctUntilChanged()
        .flatMapLatest { id ->
            if (id == null) kotlinx.coroutines.flow.flowOf(ReaderSettings())
            else app.preferences.forBook(id.toString())
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReaderSettings())
    val speech: StateFlow<SpeechState> = app.speech.state

    private var trusted: String = ""

    private val viewedBooks: MutableMap<Int, Pair<Work, List<Chapter>>> = LinkedHashMap()

    init {
        refresh()
        viewModelScope.launch {
            repo.dao.shelf().collect { books ->
                mutable.update { it.copy(shelf = books) }
            }
        }
        viewModelScope.launch {
            repo.dao.downloads().collect { entries ->
                mutable.update { it.copy(downloads = entries) }
            }
        }
        viewModelScope.launch {
            // Remembers the previous speech state across emissions.
            var previous: SpeechState? = null
            // Speech settings are re-applied only when the spoken book changes, not on every
            // speech state update. The first emission also counts as a change when a book is
            // already being spoken.
            speech.collect { current ->
                if (previous?.content?.work?.bookUuid != current.content?.work?.bookUuid) {
                    restoreSpeechConfiguration()
                }
                previous = current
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
        // The message stays visible while an import is still running.
        if (!state.value.importing) mutable.update { it.copy(importMessage = null) }
    }

    /** Re-applies the settings of the book being spoken to the speech controller. */
    fun restoreSpeechConfiguration() {
        viewModelScope.launch {
            app.speech.configure(
                app.preferences.forBook(speech.value.content?.work?.bookUuid.orEmpty()).first()
            )
        }
    }

    fun changeSpeechSpeed(value: Float) {
        // The book id is read before launching, so the settings applied belong to the book spoken
        // when the speed was changed, even if speech moves on first.
        val bookUuid = speech.value.content?.work?.bookUuid.orEmpty()
        viewModelScope.launch {
            app.preferences.update { copy(speechSpeed = value) }
            app.speech.configure(
                app.preferences.forBook(bookUuid).first()
            )
        }
    }
}
