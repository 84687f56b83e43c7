package ru.fenrira.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable
    private var importJob: Job? = null

    // Imports the files one at a time, reporting progress and a final summary through the UI state.
    // A call made while an earlier import is still running is ignored.
    fun importBooks(uris: List<Uri>, encoding: String?) {
        if (importJob?.isActive == true) return
        importJob = viewModelScope.launch {
        mutable.update {
            it.copy(
                importRunning = true,
                importStatus = "Подготовка импорта",
                error = null
            )
        }
        var added = 0
        var duplicates = 0
        val errors = mutableListOf<String>()
        // A set drops repeated warnings and keeps first-seen order.
        val warnings = linkedSetOf<String>()
        try {
            uris.forEachIndexed { index, uri ->
                mutable.update {
                    it.copy(
                        importStatus = "Добавление ${index + 1} из ${uris.size}"
                    )
                }
                runCatching {
                    app.personal.import(uri, encoding)
                }.onSuccess { result ->
                    if (result.duplicate) duplicates += 1 else added += 1
                    if (result.warning.isNotBlank()) warnings += result.warning
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) throw error
                    // Order matters: ZipException and FileNotFoundException are IOExceptions, so
                    // they and the no-space checks must come before the generic IOException
                    // branch.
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
                    errors += "Файл ${index + 1}: $reason"
                }
            }
            // Only the first five errors are shown, but the count covers all; with no errors the
            // error field becomes null.
            mutable.update {
                it.copy(
                    error = errors.take(5).joinToString("\n").takeIf { text -> text.isNotBlank() },
                    importStatus = "Добавлено: $added. Уже на полке: $duplicates. Ошибок: ${errors.size}. " +
                        warnings.joinToString(" ")
                )
            }
            loadLibrary()
        } catch (error: CancellationException) {
            mutable.update {
                it.copy(
                    importStatus = "Импорт остановлен. Добавленные книги сохранены."
                )
            }
            // Rethrow so the coroutine still ends as cancelled; the finally block still clears
            // importRunning.
            throw error
        } catch (error: Exception) {
            // Failures outside the per-file handling, such as from loadLibrary, are shown as the
            // error.
            mutable.update { it.copy(error = error.message) }
        } finally {
            // Runs after success, failure or cancellation, so the running flag never stays set.
            mutable.update { it.copy(importRunning = false) }
        }
        }
    }

}
