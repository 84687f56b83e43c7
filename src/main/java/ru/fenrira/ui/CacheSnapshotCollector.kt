package ru.fenrira.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrira.data.CacheEntry

/**
 * Обрабатывает снимок кэша: к локальным книгам полки добавляет книги,
 * чей кэш у текущего пользователя помечен как "complete", и записывает
 * результат в [UiState.downloaded].
 */
internal class CacheSnapshotCollector(
    private val viewModel: ReaderViewModel,
) : FlowCollector<List<CacheEntry>> {

    override suspend fun emit(entries: List<CacheEntry>) {
        val user = viewModel.repo.sessions.read()?.userId
        val localIds = viewModel.repo.dao.shelfSnapshot().filter { it.source == "local" }.map { it.routeId }.toSet()
        viewModel.mutable.update { current ->
            val cached = entries.filter { entry ->
                user != null && entry.user == user && entry.value == "complete"
            }.mapNotNull { entry ->
                // Идентификатор — часть ключа после первого ':'
                entry.key.substringAfter(':').toIntOrNull()
            }
            current.copy(downloaded = localIds + cached.toSet())
        }
    }
}
