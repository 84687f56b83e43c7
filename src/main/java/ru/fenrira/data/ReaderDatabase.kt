/*
 * Room database at schema version 3 over the five entities, with one DAO and two manual
 * migrations. MIGRATION_1_2 adds chapter_positions, and MIGRATION_2_3 adds shelf_books and
 * bookmarks with their indexes. Older installs upgrade only if these migrations are passed to the
 * database builder. The created tables must match the schema Room derives from the entity classes,
 * or Room's validation fails when the database opens.
 */
package ru.fenrira.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version requires a new Migration from the previous version to be registered.
 */
@Database(
    entities = [
        CacheEntry::class, ShelfBook::class, PositionEntry::class,
        ChapterPosition::class, Bookmark::class,
    ],
    version = 3,
)
abstract class ReaderDatabase : RoomDatabase() {
    abstract fun dao(): ReaderDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS makes the statement a no-op if the table is already present.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS chapter_positions " +
                        "(user INTEGER NOT NULL, work INTEGER NOT NULL, chapter INTEGER NOT NULL, " +
                        "kind TEXT NOT NULL, value TEXT NOT NULL, " +
                        "PRIMARY KEY(user, work, chapter, kind))"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS shelf_books " +
                        "(uuid TEXT NOT NULL, owner INTEGER NOT NULL, routeId INTEGER NOT NULL, " +
                        "source TEXT NOT NULL, title TEXT NOT NULL, authors TEXT NOT NULL, " +
                        "format TEXT NOT NULL, hash TEXT NOT NULL, added INTEGER NOT NULL, " +
                        "state TEXT NOT NULL, hidden INTEGER NOT NULL, metadata TEXT NOT NULL, " +
                        "collections TEXT NOT NULL, PRIMARY KEY(uuid))"
                )
                // The unique index allows one shelf row per owner and routeId, which shelfBook
                // depends on. Its name follows Room's index naming, so the schema check matches.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_shelf_books_owner_routeId " +
                        "ON shelf_books (owner,routeId)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS bookmarks " +
                        "(uuid TEXT NOT NULL, bookUuid TEXT NOT NULL, chapter INTEGER NOT NULL, " +
                        "block INTEGER NOT NULL, revision TEXT NOT NULL, anchors TEXT NOT NULL, " +
                        "note TEXT NOT NULL, created INTEGER NOT NULL, PRIMARY KEY(uuid))"
                )
                // Backs the DAO's lookups and deletes by bookUuid.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_bookmarks_bookUuid " +
                        "ON bookmarks (bookUuid)"
                )
            }
        }
    }
}
