package ru.fenrira.data

/**
 * Deletes a local book's bookmarks, owner-0 positions and history, then its shelf row.
 */
internal suspend fun removeLocalData(library: PersonalLibrary, book: ShelfBook, id: Int) {
    library.dao.deleteBookBookmarks(book.uuid)
    library.dao.deleteBookPositions(0, id)
    library.dao.deleteBookHistory(0, id)
    library.dao.deleteShelf(book.uuid)
}
