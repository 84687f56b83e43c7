/*
 * Room database implementation for ReaderDatabase at schema version 3, covering five tables:
 * cache, positions, chapter_positions, shelf_books and bookmarks. Room calls createOpenDelegate
 * when it opens the file. A new file runs createAllTables. A file at an older version runs
 * onPreMigrate, then the migrations, then onValidateSchema, which must report a match. onOpen then
 * starts the invalidation tracker. The same five table names are repeated in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means editing each of those places. The single ReaderDao is created on first
 * use and then shared.
 */
package ru.fenrira.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReaderDatabase_Impl : ReaderDatabase() {
  /**
   * The DAO is built only on the first dao() call, and every later call gets the same instance.
   * Kotlin's default lazy is synchronized, so two threads calling first still get one object.
   */
  private val _readerDao: Lazy<ReaderDao> = lazy {
    ReaderDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash string is the value createAllTables
    // writes into room_master_table, which lets Room check on later opens that the stored schema
    // is this one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "0ae3ac94ef3d7b3e7b8ceaa01425a74f", "556540927b85409890ceeaec303e21f9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key holds at most one value per user and key. IF NOT EXISTS makes
        // a repeated call leave existing tables and rows alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`user` INTEGER NOT NULL, `key` TEXT NOT NULL, `value` TEXT NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`user`, `key`))")
        // There is one position row per user, work and kind. dirty is an INTEGER column, because
        // SQLite has no boolean type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `positions` (`user` INTEGER NOT NULL, `work` INTEGER NOT NULL, `kind` TEXT NOT NULL, `chapter` INTEGER NOT NULL, `block` INTEGER NOT NULL, `fraction` REAL NOT NULL, `updated` INTEGER NOT NULL, `revision` TEXT NOT NULL, `dirty` INTEGER NOT NULL, `speechChunk` INTEGER NOT NULL, `speechOffset` INTEGER NOT NULL, `anchors` TEXT NOT NULL, PRIMARY KEY(`user`, `work`, `kind`))")
        // This table has one row per user, work, chapter and kind, which is one key column more
        // than positions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chapter_positions` (`user` INTEGER NOT NULL, `work` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `kind` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`user`, `work`, `chapter`, `kind`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shelf_books` (`uuid` TEXT NOT NULL, `owner` INTEGER NOT NULL, `routeId` INTEGER NOT NULL, `source` TEXT NOT NULL, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `format` TEXT NOT NULL, `hash` TEXT NOT NULL, `added` INTEGER NOT NULL, `state` TEXT NOT NULL, `hidden` INTEGER NOT NULL, `metadata` TEXT NOT NULL, `collections` TEXT NOT NULL, PRIMARY KEY(`uuid`))")
        // The unique index rejects a second shelf_books row with the same owner and routeId pair,
        // even when its uuid differs.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_shelf_books_owner_routeId` ON `shelf_books` (`owner`, `routeId`)")
        // bookUuid is plain text with no foreign key, so the database itself does not delete a
        // book's bookmarks when that book is removed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`uuid` TEXT NOT NULL, `bookUuid` TEXT NOT NULL, `chapter` INTEGER NOT NULL, `block` INTEGER NOT NULL, `revision` TEXT NOT NULL, `anchors` TEXT NOT NULL, `note` TEXT NOT NULL, `created` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
        // A non-unique index on bookUuid, so a book can have any number of bookmarks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bookmarks_bookUuid` ON `bookmarks` (`bookUuid`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one hash row, even when this runs
        // again after dropAllTables.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0ae3ac94ef3d7b3e7b8ceaa01425a74f')")
      }

      // Only the five entity tables are dropped. room_master_table is left in place, and
      // createAllTables overwrites its row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
        connection.execSQL("DROP TABLE IF EXISTS `positions`")
        connection.execSQL("DROP TABLE IF EXISTS `chapter_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `shelf_books`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tracked tables on this connection, so queries that observe them get
        // notified after writes.
        internalInitInvalidationTracker(connection)
      }

      // Nothing beyond createAllTables runs when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's full-text-search sync triggers before migrations run, so those triggers
        // cannot fire while migrations change tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is checked in turn by building the expected TableInfo, reading the live one
      // with read(connection, name) and comparing them. The method returns at the first mismatch,
      // so later tables are not checked and the message names only one failing table. The Column
      // arguments are name, SQL type, not-null and primary-key position. A position of 0 means the
      // column is not part of the key, and 1, 2 and so on give its order inside a composite key.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Worked example: user has position 1 and key has position 2, which matches PRIMARY
        // KEY(`user`, `key`). A file created with PRIMARY KEY(`key`, `user`) would fail this
        // check.
        _columnsCache.put("user", TableInfo.Column("user", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("key", TableInfo.Column("key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live table must have no foreign keys and no indices. An index added
        // by hand in SQL would make validation fail.
        val _foreignKeysCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache)
        val _existingCache: TableInfo = read(connection, "cache")
        // Equality covers the table name, columns, foreign keys and indices, so a change in any
        // one of them fails validation.
        if (!_infoCache.equals(_existingCache)) {
          // trimMargin strips everything up to and including each leading "|". The message is the
          // table and entity class name, then the expected layout, then the found layout, which
          // Room reports when it refuses to open the file.
          return RoomOpenDelegate.ValidationResult(false, """
              |cache(ru.fenrira.data.CacheEntry).
              | Expected:
              |""".trimMargin() + _infoCache + """
              |
              | Found:
              |""".trimMargin() + _existingCache)
        }
        // The key is user, work and kind, at positions 1 to 3. Every other column is not null and
        // outside the key.
        val _columnsPositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPositions.put("user", TableInfo.Column("user", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("work", TableInfo.Column("work", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("chapter", TableInfo.Column("chapter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // fraction is REAL, the only floating-point column in the schema.
        _columnsPositions.put("fraction", TableInfo.Column("fraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("speechChunk", TableInfo.Column("speechChunk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("speechOffset", TableInfo.Column("speechOffset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositions.put("anchors", TableInfo.Column("anchors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPositions: TableInfo = TableInfo("positions", _columnsPositions, _foreignKeysPositions, _indicesPositions)
        val _existingPositions: TableInfo = read(connection, "positions")
        if (!_infoPositions.equals(_existingPositions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |positions(ru.fenrira.data.PositionEntry).
              | Expected:
              |""".trimMargin() + _infoPositions + """
              |
              | Found:
              |""".trimMargin() + _existingPositions)
        }
        // The key spans four columns in this order: user, work, chapter, kind.
        val _columnsChapterPositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChapterPositions.put("user", TableInfo.Column("user", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterPositions.put("work", TableInfo.Column("work", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterPositions.put("chapter", TableInfo.Column("chapter", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterPositions.put("kind", TableInfo.Column("kind", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterPositions.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChapterPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChapterPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChapterPositions: TableInfo = TableInfo("chapter_positions", _columnsChapterPositions, _foreignKeysChapterPositions, _indicesChapterPositions)
        val _existingChapterPositions: TableInfo = read(connection, "chapter_positions")
        if (!_infoChapterPositions.equals(_existingChapterPositions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chapter_positions(ru.fenrira.data.ChapterPosition).
              | Expected:
              |""".trimMargin() + _infoChapterPositions + """
              |
              | Found:
              |""".trimMargin() + _existingChapterPositions)
        }
        // uuid is the only key column. owner and routeId are kept unique by the index below, not
        // by the primary key.
        val _columnsShelfBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShelfBooks.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("owner", TableInfo.Column("owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("routeId", TableInfo.Column("routeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("authors", TableInfo.Column("authors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("hash", TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("added", TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShelfBooks.put("collections", TableInfo.Column("collections", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShelfBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShelfBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        // The live index must have this exact name and be unique, with owner then routeId both
        // ascending. A non-unique index with the same columns would fail the check.
        _indicesShelfBooks.add(TableInfo.Index("index_shelf_books_owner_routeId", true, listOf("owner", "routeId"), listOf("ASC", "ASC")))
        val _infoShelfBooks: TableInfo = TableInfo("shelf_books", _columnsShelfBooks, _foreignKeysShelfBooks, _indicesShelfBooks)
        val _existingShelfBooks: TableInfo = read(connection, "shelf_books")
        if (!_infoShelfBooks.equals(_existingShelfBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |shelf_books(ru.fenrira.data.ShelfBook).
              | Expected:
              |""".trimMargin() + _infoShelfBooks + """
              |
              | Found:
              |""".trimMargin() + _existingShelfBooks)
        }
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmarks.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("bookUuid", TableInfo.Column("bookUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("chapter", TableInfo.Column("chapter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("anchors", TableInfo.Column("anchors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("created", TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Here the index must be non-unique. Marking it unique in SQL would fail validation, and
        // would also allow only one bookmark per book.
        _indicesBookmarks.add(TableInfo.Index("index_bookmarks_bookUuid", false, listOf("bookUuid"), listOf("ASC")))
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = read(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |bookmarks(ru.fenrira.data.Bookmark).
              | Expected:
              |""".trimMargin() + _infoBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingBookmarks)
        }
        // Reached only when all five tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * With no shadow tables and no views, only the five named tables are observed. A table left out
   * of this list would not notify observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache", "positions", "chapter_positions", "shelf_books", "bookmarks")
  }

  public override fun clearAllTables() {
    // false tells Room there are no foreign keys, which agrees with the empty foreign-key sets
    // above. Rows are deleted from the five tables while room_master_table keeps its hash.
    super.performClear(false, "cache", "positions", "chapter_positions", "shelf_books", "bookmarks")
  }

  /**
   * Lists the converter classes ReaderDao_Impl declares as required, so Room can match them
   * against the converter instances given to its builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReaderDao::class, ReaderDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set is empty, so this database declares no auto-migration specs.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The list is empty, so no version step is migrated automatically. Any upgrade to version 3
    // has to come from migrations supplied when the database is built.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the one lazily created DAO.
   */
  public override fun dao(): ReaderDao = _readerDao.value
}
