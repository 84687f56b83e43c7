package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrira.ReaderApp
import ru.fenrira.data.ReaderSettings
import ru.fenrira.data.ReaderStore
import ru.fenrira.speech.SpeechState

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    val app: ReaderApp

    val repo: ReaderStore

    private val mutable = MutableStateFlow(UiState())

    val state = mutable.asStateFlow()

    val settings: StateFlow<ReaderSettings>

    val bookSettings: StateFlow<ReaderSettings>

    val speech: StateFlow<SpeechState>

    private var pendingOpen: Pair<Int, Int?>? = null

    private var saveJob: Job? = null

    private var syncJob: Job? = null

    fun resolveConflict(server: Boolean) {
        val (chapter, block) = pendingOpen ?: return
        // Cleared before opening so a second call does nothing.
        pendingOpen = null
        open(chapter, block, if (server) "server" else "local")
    }

    fun dismissConflict() {
        pendingOpen = null
        mutable.update { it.copy(conflict = false) }
    }

    fun position(block: Int) {
        val reader = state.value.reader ?: return
        // Records with a non-negative work id are saved only while a session exists; negative ids
        // skip this check.
        if (reader.work.id >= 0 && repo.sessions.read() == null) return
        // The completed flag survives only while the position stays on the block it was read at.
        mutable.update { it.copy(block = block, readCompleted = it.readCompleted && block == it.readBlock) }
        // While speech follows this chapter with auto-scroll, it keeps the position itself.
        if (speech.value.playing && bookSettings.value.autoScroll &&
            speech.value.content?.work?.id == reader.work.id && speech.value.content?.chapter?.id == reader.chapter.id
        ) return
        saveJob?.cancel()
        saveJob = viewModelScope.launch { repo.saveRead(reader, block, false) }
    }
    fun flushPosition() {
        val reader = state.value.reader ?: return
        if (reader.work.id >= 0 && repo.sessions.read() == null) return
        // Once the chapter is marked completed, a plain position save would overwrite that record.
        if (state.value.readCompleted) return
        if (speech.value.playing && bookSettings.value.autoScroll &&
            speech.value.content?.work?.id == reader.work.id && speech.value.content?.chapter?.id == reader.chapter.id
        ) return
        val block = state.value.readBlock
        saveJob?.cancel()
        saveJob = viewModelScope.launch { repo.saveRead(reader, block, false) }
    }

    fun completed() {
        val work = state.value.reader ?: return
        // Cancels a pending position save so it cannot land after the completed save.
        saveJob?.cancel()
        mutable.update { it.copy(readCompleted = true) }
        viewModelScope.launch {
            // Saves the last block index; with no blocks, -1 is raised to 0.
            repo.saveRead(work, (work.blocks.size - 1).coerceAtLeast(0), true)
            syncSoon()
        }
    }

    fun syncSoon() {
        // An already pending sync is kept, so repeated calls neither restart nor extend the
        // 30-second wait.
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch {
            delay(30_000)
            try {
                repo.sync()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the job still stops it instead of being swallowed.
                throw e
            } catch (e: Exception) {
                // Sync failures are ignored.
            }
        }
    }

    fun play(block: Int? = null) {
        val work = state.value.reader ?: return
        viewModelScope.launch { try { app.speech.load(work, block); app.speech.play() } catch (error: Exception) { mutable.update { it.copy(error = error.message) } } }
    }

    fun toggleSpeech() {
        if (speech.value.playing) app.speech.pause() else play()
    }

    fun changeSettings(update: (ReaderSettings) -> ReaderSettings) {
        viewModelScope.launch { app.preferences.update(update(settings.value)) }
    }

    fun changeBookSettings(update: (ReaderSettings) -> ReaderSettings) {
        // Per-book settings need a non-blank uuid, taken from the open reader first, then the
        // selection.
        val id = (state.value.reader?.work ?: state.value.selected)?.bookUuid?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch { app.preferences.updateBook(id, update(bookSettings.value)) }
    }
}
