package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.Work

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    val repo: ReaderStore = app.container.store
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    private var operationSerial = 0
    private var job: Job? = null
    private var credentials: Pair<String, String>? = null
    private var trusted = ""
    private val viewedBooks = mutableMapOf<Int, Pair<Work, List<Chapter>>>()

    private fun perform(block: suspend () -> Unit) {
        // The serial is bumped before the old job is cancelled, so that job's finally block sees a
        // stale serial and leaves the new operation's busy flag alone.
        val serial = ++operationSerial
        job?.cancel()
        job = viewModelScope.launch {
            mutable.update {
                it.copy(
                    busy = true,
                    message = null,
                )
            }
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrown so that a superseded operation ends quietly instead of showing an error
                // message.
                throw error
            } catch (error: Exception) {
                if (
                    error is ReaderException &&
                    (error.code == "InvalidToken" || error.code == "ExpiredToken")
                ) {
                    // The speech state is cleared only when its work has a positive id. Works with
                    // ids below zero are kept in the library below.
                    speech.value.content
                        ?.work
                        ?.id
                        ?.takeIf { it > 0 }
                        ?.let { app.speech.clear() }
                    app.vault.clear()
                    viewedBooks.clear()
                    credentials = null
                    trusted = ""
                    mutable.update {
                        it.copy(
                            loggedIn = false,
                            message = "\u0421\u0435\u0441\u0441\u0438\u044f AT \u0438\u0441\u0442\u0435\u043a\u043b\u0430. \u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0435 \u043a\u043d\u0438\u0433\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b.",
                            library = it.library.filter { work -> work.id < 0 },
                        )
                    }
                } else {
                    mutable.update {
                        it.copy(message = error.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435")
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

    fun login(login: String, password: String, code: String = "") {
        // During a two-factor step, the stored login and password are reused, and the new
        // arguments are ignored.
        val bundle = credentials ?: Pair(login, password)
        perform {
            val result =
                repo.authenticate(
                    bundle.first,
                    bundle.second,
                    code,
                    trusted,
                )
            if (result.token == null) {
                val challenge =
                    result.twoFactorType
                        ?: throw ReaderException("LoginIncomplete", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b \u0432\u0445\u043e\u0434")
                credentials = bundle
                // The trusted code from this challenge is sent back with the next authenticate
                // call.
                trusted = result.trustedCode.orEmpty()
                mutable.update {
                    it.copy(twoFactorType = challenge)
                }
            } else {
                viewedBooks.clear()
                credentials = null
                trusted = ""
                mutable.update {
                    // Busy stays true because loadLibrary runs inside this same operation. The
                    // finally block in perform clears it.
                    it.copy(loggedIn = true, busy = true, twoFactorType = null)
                }
                loadLibrary()
            }
        }
    }

    fun cancelLogin() {
        // operationSerial is not bumped here, so the cancelled job's finally block may also reset
        // busy.
        job?.cancel()
        credentials = null
        trusted = ""
        mutable.update {
            it.copy(
                busy = false,
                message = null,
                twoFactorType = null,
            )
        }
    }

    /**
     * Failures propagate to the caller's handler in perform, including token expiry.
     */
    private suspend fun loadLibrary() {
        val result = repo.library()
        val downloaded = repo.downloadedWorkIds()
        mutable.update {
            it.copy(
                cached = result.cached,
                library = result.works,
                downloadedIds = downloaded,
            )
        }
        syncSoon()
    }

}
