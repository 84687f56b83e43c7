/*
 * Merges imported backup rows into the store through dao. Shelf books and bookmarks are written as
 * given, while positions and chapter history are written only when no stored row exists or the
 * stored one is older.
 */
package ru.fenrira.data

import org.json.JSONObject

internal suspend fun LibraryBackup.restoreItems(
    insert: List<ShelfBook>, positions: List<PositionEntry>,
    history: List<ChapterPosition>, bookmarks: List<Bookmark>
) {
    insert.forEach { dao.putShelf(it) }
    // Keep the stored position unless the imported one is newer
    positions.forEach { item -> dao.position(item.user, item.work, item.kind)?.takeIf { it.updated >= item.updated } ?: dao.saveLatest(item) }
    history.forEach { item ->
        val current = dao.history(item.user, item.work, item.chapter, item.kind)
        // The timestamp is read from each row's JSON value, and a missing "updated" counts as 0;
        // an equal timestamp keeps the stored row.
        if (current == null || JSONObject(current.value).optLong("updated") < JSONObject(item.value).optLong("updated")) dao.saveHistory(item)
    }
    bookmarks.forEach { dao.putBookmark(it) }
}
