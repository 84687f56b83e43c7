/*
 * Parses a comma-separated collection list, stores it on the work's shelf entry, then updates the
 * selected item in UI state.
 */
package ru.fenrira.ui

import kotlinx.coroutines.flow.update

import org.json.JSONArray

import ru.fenrira.domain.Work

internal suspend fun ReaderViewModel.setCollections(
    value: String,
    work: Work,
) {
    // Names are trimmed, cut to 60 characters, and blanks and duplicates are dropped, keeping at
    // most 20; for example " a, b ,,a" becomes [a, b].
    val parsed = value
        .split(',')
        .map { it.trim().take(60) }
        .filter(String::isNotBlank)
        .distinct()
        .take(20)
    val dao = repo.dao
    // Throws if no shelf row exists for this owner and work.
    val book = dao.shelfBook(repo.owner(work.id), work.id)
        ?: error("Книга не найдена")
    // Collections are stored as a JSON array string.
    dao.putShelf(book.copy(collections = JSONArray(parsed).toString()))
    // Only a selected item with the same id gets the new list; otherwise selected stays unchanged.
    mutable.update { state ->
        state.copy(
            selected =
                state.selected?.takeIf { it.id == work.id }?.copy(collections = parsed)
                    ?: state.selected,
        )
    }
}
