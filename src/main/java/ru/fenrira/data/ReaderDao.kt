/*
 * Room DAO over five tables: a per-user key/value cache, shelf books, bookmarks, the latest
 * reading position per user, work and kind, and per-chapter position history stored as JSON text.
 * Position writes go through save, which upserts the latest row and copies its fields into a JSON
 * value in the history table, keyed by chapter. chapterPosition parses that JSON back into a
 * PositionEntry, and falls back to the latest row when there is none. pending and synced form a
 * dirty-flag loop for uploading positions. The Flow queries re-emit whenever Room sees their table
 * change.
 */
package ru.fenrira.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

@Dao
interface ReaderDao {
    @Query("SELECT * FROM cache ORDER BY story")
    fun downloads(): Flow<List<CacheEntry>>

    @Query("SELECT * FROM cache WHERE user = 0 ORDER BY story, serie, ord")
    suspend fun workCache(): List<CacheEntry>

    /**
     * The prefix is bound as a whole LIKE pattern, so callers must append "%" themselves for a
     * prefix match, and any "%" or "_" in the key acts as a wildcard.
     */
    @Query("SELECT * FROM cache WHERE user = :user AND key LIKE :prefix")
    suspend fun matching(user: Int, prefix: String): List<CacheEntry>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM cache WHERE user = :user AND key = :key LIMIT 1")
    suspend fun get(user: Int, key: String): CacheEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: CacheEntry)

    /**
     * Same LIKE rules as matching: without a trailing "%" only keys matching the whole pattern are
     * removed.
     */
    @Query("DELETE FROM cache WHERE user = :user AND key LIKE :prefix")
    suspend fun deletePrefix(user: Int, prefix: String)

    @Query("DELETE FROM cache WHERE user = :user")
    suspend fun clearCache(user: Int)

    @Query("SELECT * FROM shelf_books ORDER BY uuid")
    fun shelf(): Flow<List<ShelfBook>>

    @Query("SELECT * FROM shelf_books ORDER BY uuid")
    suspend fun shelfSnapshot(): List<ShelfBook>

    /**
     * The migration indexes owner and routeId as unique, so at most one row can match.
     */
    @Query("SELECT * FROM shelf_books WHERE owner = :owner AND routeId = :id LIMIT 1")
    suspend fun shelfBook(owner: Int, id: Int): ShelfBook?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putShelf(book: ShelfBook)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putBookmark(bookmark: Bookmark)

    @Query("SELECT * FROM bookmarks ORDER BY bookUuid, chapter, block")
    suspend fun allBookmarks(): List<Bookmark>

    @Query("SELECT * FROM bookmarks WHERE bookUuid = :uuid ORDER BY chapter, block")
    suspend fun bookmarks(uuid: String): List<Bookmark>

    @Query("DELETE FROM bookmarks WHERE uuid = :uuid")
    suspend fun deleteBookmark(uuid: String)

    @Query("DELETE FROM bookmarks WHERE bookUuid = :uuid")
    suspend fun deleteBookBookmarks(uuid: String)

    @Query("DELETE FROM shelf_books WHERE uuid = :uuid")
    suspend fun deleteShelf(uuid: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLatest(entry: PositionEntry)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHistory(entry: ChapterPosition)

    /**
     * The latest row is written first, then history. The JSON keys written here must stay in step
     * with the keys chapterPosition reads back.
     */
    suspend fun save(entry: PositionEntry) {
        saveLatest(entry)
        saveHistory(
            ChapterPosition(
                entry.user, entry.work, entry.chapter, entry.kind,
                JSONObject().put("block", entry.block).put("fraction", entry.fraction)
                    .put("updated", entry.updated).put("revision", entry.revision)
                    .put("dirty", entry.dirty).put("speechChunk", entry.speechChunk)
                    .put("speechOffset", entry.speechOffset).put("anchors", entry.anchors)
                    .toString(),
            )
        )
    }

    // For user 0, negative work ids are only saved while the book is still on the shelf.
    suspend fun saveForOwner(entry: PositionEntry) {
        // The shelf lookup runs only when both earlier tests fail. For example, user 0 with work
        // 12 saves, user 3 with work -5 saves, and user 0 with work -5 saves only if shelfBook(0,
        // -5) exists.
        if (entry.user != 0 || entry.work >= 0 || shelfBook(0, entry.work) != null) save(entry)
    }

    @Query("SELECT * FROM current_positions WHERE user = :user AND work = :work AND kind = :kind LIMIT 1")
    suspend fun position(user: Int, work: Int, kind: String): PositionEntry?

    @Query("SELECT * FROM chapter_positions WHERE user = :user AND work = :work AND chapter = :chapter AND kind = :kind LIMIT 1")
    suspend fun history(user: Int, work: Int, chapter: Int, kind: String): ChapterPosition?

    @Query("SELECT * FROM chapter_positions ORDER BY work, kind")
    suspend fun allHistory(): List<ChapterPosition>

    @Query("SELECT * FROM current_positions ORDER BY work, kind")
    suspend fun allPositions(): List<PositionEntry>

    @Query("DELETE FROM current_positions WHERE user = :user")
    suspend fun clearPositions(user: Int)

    @Query("DELETE FROM chapter_positions WHERE user = :user")
    suspend fun clearHistory(user: Int)

    /**
     * Newest changes come first.
     */
    @Query("SELECT * FROM current_positions WHERE user = :user AND dirty = 1 ORDER BY updated DESC")
    suspend fun pending(user: Int): List<PositionEntry>

    /**
     * Matching on updated means that if a position is saved again while an upload is running, its
     * newer timestamp will not match, and the row stays dirty for the next pass.
     */
    @Query("UPDATE current_positions SET dirty = 0 WHERE user = :user AND work = :work AND kind = :kind AND updated = :updated")
    suspend fun synced(user: Int, work: Int, kind: String, updated: Long)

    @Query("DELETE FROM current_positions WHERE user = :owner AND work = :id")
    suspend fun deleteBookPositions(owner: Int, id: Int)

    @Query("DELETE FROM chapter_positions WHERE user = :owner AND work = :id")
    suspend fun deleteBookHistory(owner: Int, id: Int)

    // Prefers the stored per-chapter history; otherwise the latest position if it is in that chapter.
    suspend fun chapterPosition(user: Int, work: Int, chapter: Int, kind: String): PositionEntry? =
        history(user, work, chapter, kind)?.value?.let {
            // Each getter throws if its key is missing or has the wrong type, so every history
            // value must carry all eight keys that save writes.
            val json = JSONObject(it)
            // The chapter comes from the argument, not from the JSON. The fallback after ?: runs
            // only when there is no history row. For example, with the latest position in chapter
            // 4 and no history, asking for chapter 4 returns it and asking for chapter 5 returns
            // null.
            PositionEntry(
                user, work, kind, chapter, json.getInt("block"),
                json.getDouble("fraction"), json.getLong("updated"),
                json.getString("revision"), json.getBoolean("dirty"),
                json.getInt("speechChunk"), json.getInt("speechOffset"),
                json.getString("anchors"),
            )
        } ?: position(user, work, kind)?.takeIf { it.chapter == chapter }
}
