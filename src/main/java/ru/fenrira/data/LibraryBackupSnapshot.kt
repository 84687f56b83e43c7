/*
 * Builds a single JSON backup document. Global and per-book settings are encoded by SettingsCodec,
 * then shelf books, positions, chapter history and bookmarks are read from dao and turned into
 * JSON arrays.
 */
package ru.fenrira.data

import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun LibraryBackup.snapshot(settings: ReaderSettings, includeBooks: Boolean): JSONObject {
    val values = dao.shelfSnapshot()
    val root = JSONObject().put("format", "fenrira-backup").put("version", 1)
        .put("settings", SettingsCodec.encode(settings))
    // Suspends until bookOverrides emits, then uses only that first map.
    root.put("bookSettings", JSONObject(preferences.bookOverrides.first().mapValues { SettingsCodec.encode(it.value) }))
    root.put("books", JSONArray(values.map(::bookJson)))
    root.put("positions", JSONArray(dao.allPositions().map(::positionJson)))
    // The value is stored as its raw string, which restoreItems later parses for "updated".
    root.put("history", JSONArray(dao.allHistory().map { JSONObject().put("user", it.user).put("work", it.work).put("chapter", it.chapter).put("kind", it.kind).put("value", it.value) }))
    root.put("bookmarks", JSONArray(dao.allBookmarks().map {
        JSONObject().put("uuid", it.uuid).put("bookUuid", it.bookUuid).put("chapter", it.chapter)
            .put("block", it.block).put("revision", it.revision).put("anchors", it.anchors)
            .put("note", it.note).put("created", it.created)
    }))
    // Only recorded as a flag; this function adds no extra content for it.
    root.put("includesBooks", includeBooks)
    return root
}
