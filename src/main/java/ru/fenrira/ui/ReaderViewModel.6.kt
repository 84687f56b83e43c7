package ru.fenrira.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.fenrira.ReaderApp
import ru.fenrira.data.DownloadWorker
import ru.fenrira.data.OfflineImages
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.Work
import ru.fenrira.speech.SpeechService
import ru.fenrira.speech.SpeechState

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as ReaderApp
    val repo: ReaderStore
    private val mutable: MutableStateFlow<UiState>
    private var libraryJob: Job? = null
    private var operation: Job? = null
    private var saveJob: Job? = null
    private var syncJob: Job? = null

    private var credentials: Pair<String, String>? = null
    private var trusted: String = ""
    private val state: StateFlow<UiState>
    val speech: StateFlow<SpeechState>
    private val viewedBooks: MutableMap<Int, Pair<Work, List<Chapter>>>

    /** Сбрасывает персональные настройки текущей книги. */
    fun resetBookSettings() {
        // The open reader's work takes precedence over the selected one; with neither there is
        // nothing to reset.
        val bookUuid = (state.value.reader?.work ?: state.value.selected)?.bookUuid ?: return
        viewModelScope.launch { app.preferences.resetBook(bookUuid) }
    }

    fun download(id: Int) {
        DownloadWorker.enqueue(app, repo.user(), id)
    }

    fun cancelDownload(id: Int) {
        // The unique name is keyed by user and work id, so only this user's download of this work
        // is cancelled.
        WorkManager.getInstance(app).cancelUniqueWork(DownloadWorker.name(repo.user(), id))
    }

    fun removeDownload(id: Int) { perform {
        val user = repo.user()
        withContext(Dispatchers.IO) { deleteDownloadFiles(user, id) }
        OfflineImages.removeWork(app, user, id, repo.dao)
        repo.removeDownload(id)
        // Read only after removeDownload, so the removed id is no longer listed.
        mutable.update { it.copy(downloadedIds = repo.downloadedWorkIds()) }
    } }

    fun logout() {
        // Pending jobs are cancelled first so none keeps running while the user's data is cleared.
        viewedBooks.clear(); operation?.cancel(); saveJob?.cancel(); syncJob?.cancel(); libraryJob?.cancel()
        credentials = null; trusted = ""
        // Озвучку серверной книги останавливаем; локальные книги (id < 0) переживают выход.
        speech.value.content?.work?.takeIf { it.id > 0 }?.let {
            app.speech.clear(); app.stopService(Intent(app, SpeechService::class.java))
        }
        perform {
            // The user is read before repo.logout(), because both the data clear and
            // OfflineImages.clear need the signed-out user.
            val user = repo.user()
            withContext(Dispatchers.IO) { repo.clearLocalData(user) }
            // В состоянии остаются только локальные книги (id < 0).
            mutable.update { current -> 
                val selectedLocal = current.selected?.takeIf { it.id < 0 }
                val readerLocal = current.reader?.takeIf { it.work.id < 0 }
                current.copy(authenticated=false, 
                    library=current.library.filter { it.id < 0 }, selected=selectedLocal, 
                    chapters=if (selectedLocal != null) current.chapters else emptyList(), 
                    reader=readerLocal) 
            }
            repo.logout()
            OfflineImages.clear(app, user)
            loadLibrary()
        }
    }
}
