/*
 * Reads and writes five SQLite tables through Room: shelf_books, bookmarks, cache, positions and
 * chapter_positions. Every write goes through performSuspending as a transaction, either via an
 * insert adapter field that issues INSERT OR REPLACE with the entity's fields bound in column
 * order, or via a prepared DELETE or UPDATE. Reads prepare a SELECT, resolve column positions by
 * name, step through the rows building entities, and close the statement in a finally block. shelf
 * and downloads return Flows that re-run when Room reports a change to their table, while save and
 * saveForOwner run the interface's own bodies inside one transaction.
 */
package ru.fenrira.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * One instance serves every call through the single __db it is given. The adapter fields below
 * hold only their SQL text and binding logic and no per-call data, so the database is the only
 * thing calls have in common.
 */
@Suppress("UNCHECKED_CAST")
public class ReaderDao_Impl(
  private val __db: RoomDatabase,
) : ReaderDao {
  /**
   * Writes a ShelfBook as one row of shelf_books. The thirteen placeholders line up with the
   * thirteen column names, so adding a field to ShelfBook means extending the column list, the
   * VALUES list and bind together.
   */
  private val __insertAdapterOfShelfBook: EntityInsertAdapter<ShelfBook> = object : EntityInsertAdapter<ShelfBook>() {
    // With OR REPLACE, a row that clashes on a key or unique constraint of shelf_books is deleted
    // and the new row is inserted in its place. putShelf therefore acts as an upsert, and no
    // column of the old row survives.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shelf_books` (`uuid`,`owner`,`routeId`,`source`,`title`,`authors`,`format`,`hash`,`added`,`state`,`hidden`,`metadata`,`collections`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are numbered from 1 in the order of the column list: uuid is ?1 and collections
    // is ?13. Int fields widen to Long for bindLong, so owner and routeId come back unchanged when
    // the readers below narrow them with toInt.
    protected override fun bind(statement: SQLiteStatement, entity: ShelfBook) {
      statement.bindText(1, entity.uuid)
      statement.bindLong(2, entity.owner.toLong())
      statement.bindLong(3, entity.routeId.toLong())
      statement.bindText(4, entity.source)
      statement.bindText(5, entity.title)
      statement.bindText(6, entity.authors)
      statement.bindText(7, entity.format)
      statement.bindText(8, entity.hash)
      statement.bindLong(9, entity.added)
      statement.bindText(10, entity.state)
      // SQLite has no boolean type, so hidden is stored as integer 1 for true and 0 for false. The
      // readers below treat any nonzero value as true.
      val _tmp: Int = if (entity.hidden) 1 else 0
      statement.bindLong(11, _tmp.toLong())
      statement.bindText(12, entity.metadata)
      statement.bindText(13, entity.collections)
    }
  }

  /**
   * Maps Bookmark onto bookmarks with eight placeholders in column order. chapter and block widen
   * from Int, and created is bound as the Long it already is.
   */
  private val __insertAdapterOfBookmark: EntityInsertAdapter<Bookmark> = object : EntityInsertAdapter<Bookmark>() {
    // Saving a bookmark again when it clashes on a key or unique constraint overwrites the earlier
    // row. An edited note therefore replaces the old one instead of adding a second row.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `bookmarks` (`uuid`,`bookUuid`,`chapter`,`block`,`revision`,`anchors`,`note`,`created`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Bookmark) {
      statement.bindText(1, entity.uuid)
      statement.bindText(2, entity.bookUuid)
      statement.bindLong(3, entity.chapter.toLong())
      statement.bindLong(4, entity.block.toLong())
      statement.bindText(5, entity.revision)
      statement.bindText(6, entity.anchors)
      statement.bindText(7, entity.note)
      statement.bindLong(8, entity.created)
    }
  }

  /**
   * Cache rows hold a user number, a text key, a text value and an updated time. With OR REPLACE,
   * writing a clashing row again overwrites value and updated in one statement.
   */
  private val __insertAdapterOfCacheEntry: EntityInsertAdapter<CacheEntry> = object : EntityInsertAdapter<CacheEntry>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cache` (`user`,`key`,`value`,`updated`) VALUES (?,?,?,?)"

    // user is bound first as a Long, and key and value as text. get, matching, deletePrefix and
    // clearCache all filter on the user column written here.
    protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
      statement.bindLong(1, entity.user.toLong())
      statement.bindText(2, entity.key)
      statement.bindText(3, entity.value)
      statement.bindLong(4, entity.updated)
    }
  }

  /**
   * Writes the latest-position record: twelve columns, with fraction as a real number and dirty as
   * 0 or 1. pending and synced read and clear the dirty column that this adapter writes.
   */
  private val __insertAdapterOfPositionEntry: EntityInsertAdapter<PositionEntry> = object : EntityInsertAdapter<PositionEntry>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `positions` (`user`,`work`,`kind`,`chapter`,`block`,`fraction`,`updated`,`revision`,`dirty`,`speechChunk`,`speechOffset`,`anchors`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binding follows the column list exactly: user, work, kind, then chapter, block, fraction,
    // updated, revision, dirty, speechChunk, speechOffset, and anchors at ?12.
    protected override fun bind(statement: SQLiteStatement, entity: PositionEntry) {
      statement.bindLong(1, entity.user.toLong())
      statement.bindLong(2, entity.work.toLong())
      statement.bindText(3, entity.kind)
      statement.bindLong(4, entity.chapter.toLong())
      statement.bindLong(5, entity.block.toLong())
      // bindDouble stores fraction as an SQLite REAL, and the readers get it back with getDouble
      // without rounding to an integer.
      statement.bindDouble(6, entity.fraction)
      statement.bindLong(7, entity.updated)
      statement.bindText(8, entity.revision)
      // dirty becomes 1 or 0. pending selects only dirty=1, so an entry saved with dirty true is
      // listed there until synced sets the column to 0.
      val _tmp: Int = if (entity.dirty) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      statement.bindLong(10, entity.speechChunk.toLong())
      statement.bindLong(11, entity.speechOffset.toLong())
      statement.bindText(12, entity.anchors)
    }
  }

  /**
   * Writes one per-chapter record of user, work, chapter, kind and a text value. history later
   * looks a row up by the first four of these.
   */
  private val __insertAdapterOfChapterPosition: EntityInsertAdapter<ChapterPosition> = object : EntityInsertAdapter<ChapterPosition>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chapter_positions` (`user`,`work`,`chapter`,`kind`,`value`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChapterPosition) {
      statement.bindLong(1, entity.user.toLong())
      statement.bindLong(2, entity.work.toLong())
      statement.bindLong(3, entity.chapter.toLong())
      statement.bindText(4, entity.kind)
      statement.bindText(5, entity.value)
    }
  }

  /**
   * Upserts one shelf book. Read-only false and in-transaction true run the single insert inside
   * its own write transaction. Once that commits, Room's change tracking on shelf_books makes
   * shelf() emit a fresh list.
   */
  public override suspend fun putShelf(book: ShelfBook) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfShelfBook.insert(_connection, book)
    }
  }

  /**
   * Upserts one bookmark in a write transaction. No Flow here watches bookmarks, so readers must
   * call bookmarks or allBookmarks again to see the change.
   */
  public override suspend fun putBookmark(bookmark: Bookmark) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfBookmark.insert(_connection, bookmark)
    }
  }

  /**
   * Upserts one cache entry. A write to any key re-runs downloads(), because that Flow watches the
   * whole cache table, yet only rows whose key is LIKE 'download:%' appear in its result.
   */
  public override suspend fun put(entry: CacheEntry) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCacheEntry.insert(_connection, entry)
    }
  }

  /**
   * Writes the latest position for its user, work and kind exactly as given, dirty flag included.
   * This method does not set dirty itself, so the caller decides whether the entry shows up in
   * pending.
   */
  public override suspend fun saveLatest(entry: PositionEntry) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfPositionEntry.insert(_connection, entry)
    }
  }

  /**
   * Upserts one chapter_positions row without touching positions. Recording history and saving the
   * latest position are separate calls with separate transactions.
   */
  public override suspend fun saveHistory(entry: ChapterPosition) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfChapterPosition.insert(_connection, entry)
    }
  }

  /**
   * Runs the body that ReaderDao defines for save inside one transaction held by
   * performInTransactionSuspending. If that body throws, the transaction is rolled back, so the
   * writes it made on this database within it do not persist.
   */
  public override suspend fun save(entry: PositionEntry): Unit = performInTransactionSuspending(__db) {
    super@ReaderDao_Impl.save(entry)
  }

  /**
   * Uses the same wrapping as save for the interface's saveForOwner body: its steps commit
   * together or, on an exception, not at all.
   */
  public override suspend fun saveForOwner(entry: PositionEntry): Unit = performInTransactionSuspending(__db) {
    super@ReaderDao_Impl.saveForOwner(entry)
  }

  /**
   * Emits the whole shelf, most recently added first, and emits again after each committed change
   * to shelf_books. Each emission is a complete new list, not a diff.
   */
  public override fun shelf(): Flow<List<ShelfBook>> {
    val _sql: String = "SELECT * FROM shelf_books ORDER BY added DESC"
    // The table array is what Room watches. A change to bookmarks, positions or cache never
    // re-runs this query.
    return createFlow(__db, false, arrayOf("shelf_books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, not once per row.
        // getColumnIndexOrThrow throws if SELECT * no longer returns a column with that name.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfCollections: Int = getColumnIndexOrThrow(_stmt, "collections")
        val _result: MutableList<ShelfBook> = mutableListOf()
        // step returns true while a row is available. With an empty table the loop never runs and
        // an empty list is emitted.
        while (_stmt.step()) {
          val _item: ShelfBook
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpOwner: Int
          // Stored integers come back as Long and are narrowed with toInt. Values written from Int
          // fields by the adapter fit, and toInt keeps only the low 32 bits of anything larger.
          _tmpOwner = _stmt.getLong(_columnIndexOfOwner).toInt()
          val _tmpRouteId: Int
          _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthors: String
          _tmpAuthors = _stmt.getText(_columnIndexOfAuthors)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpHidden: Boolean
          val _tmp: Int
          // Decodes hidden: 0 gives false, and any other integer, such as 1 or 2, gives true.
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpCollections: String
          _tmpCollections = _stmt.getText(_columnIndexOfCollections)
          // Arguments are positional, so they follow the ShelfBook constructor's parameter order,
          // not the column positions found above.
          _item = ShelfBook(_tmpUuid,_tmpOwner,_tmpRouteId,_tmpSource,_tmpTitle,_tmpAuthors,_tmpFormat,_tmpHash,_tmpAdded,_tmpState,_tmpHidden,_tmpMetadata,_tmpCollections)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and row mapping as shelf, but runs once and returns a list instead of
   * watching shelf_books. Rows written after it returns are not reflected.
   */
  public override suspend fun shelfSnapshot(): List<ShelfBook> {
    val _sql: String = "SELECT * FROM shelf_books ORDER BY added DESC"
    // Read-only true and in-transaction false: a single SELECT needs no transaction, and declaring
    // it read-only means Room may serve it from a read connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfCollections: Int = getColumnIndexOrThrow(_stmt, "collections")
        val _result: MutableList<ShelfBook> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShelfBook
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpOwner: Int
          _tmpOwner = _stmt.getLong(_columnIndexOfOwner).toInt()
          val _tmpRouteId: Int
          _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthors: String
          _tmpAuthors = _stmt.getText(_columnIndexOfAuthors)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpCollections: String
          _tmpCollections = _stmt.getText(_columnIndexOfCollections)
          _item = ShelfBook(_tmpUuid,_tmpOwner,_tmpRouteId,_tmpSource,_tmpTitle,_tmpAuthors,_tmpFormat,_tmpHash,_tmpAdded,_tmpState,_tmpHidden,_tmpMetadata,_tmpCollections)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a shelf book up by owner and routeId rather than by uuid, and returns null when no row
   * matches.
   */
  public override suspend fun shelfBook(owner: Int, id: Int): ShelfBook? {
    val _sql: String = "SELECT * FROM shelf_books WHERE owner=? AND routeId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // owner binds to ?1 and id to ?2 in the order of the WHERE clause. Swapping them would
        // search routeId for the owner value.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthors: Int = getColumnIndexOrThrow(_stmt, "authors")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfCollections: Int = getColumnIndexOrThrow(_stmt, "collections")
        // Only the first row is read. If several rows share owner and routeId, the query has no
        // ORDER BY, so which one is returned is not fixed.
        val _result: ShelfBook?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpOwner: Int
          _tmpOwner = _stmt.getLong(_columnIndexOfOwner).toInt()
          val _tmpRouteId: Int
          _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthors: String
          _tmpAuthors = _stmt.getText(_columnIndexOfAuthors)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpCollections: String
          _tmpCollections = _stmt.getText(_columnIndexOfCollections)
          _result = ShelfBook(_tmpUuid,_tmpOwner,_tmpRouteId,_tmpSource,_tmpTitle,_tmpAuthors,_tmpFormat,_tmpHash,_tmpAdded,_tmpState,_tmpHidden,_tmpMetadata,_tmpCollections)
        } else {
          // When step returns false at once, no row matched and null is returned instead of an
          // exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The uuid argument is matched against bookUuid. This lists the bookmarks of one book, newest
   * created first, not a single bookmark by its own uuid.
   */
  public override suspend fun bookmarks(uuid: String): List<Bookmark> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookUuid=? ORDER BY created DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfBookUuid: Int = getColumnIndexOrThrow(_stmt, "bookUuid")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAnchors: Int = getColumnIndexOrThrow(_stmt, "anchors")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "created")
        val _result: MutableList<Bookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: Bookmark
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpBookUuid: String
          _tmpBookUuid = _stmt.getText(_columnIndexOfBookUuid)
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpAnchors: String
          _tmpAnchors = _stmt.getText(_columnIndexOfAnchors)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item = Bookmark(_tmpUuid,_tmpBookUuid,_tmpChapter,_tmpBlock,_tmpRevision,_tmpAnchors,_tmpNote,_tmpCreated)
          _result.add(_item)
        }
        // An unknown book uuid yields an empty list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every bookmark of every book with no filter or ORDER BY, so the list order is whatever
   * order SQLite reads the table in.
   */
  public override suspend fun allBookmarks(): List<Bookmark> {
    val _sql: String = "SELECT * FROM bookmarks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfBookUuid: Int = getColumnIndexOrThrow(_stmt, "bookUuid")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAnchors: Int = getColumnIndexOrThrow(_stmt, "anchors")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "created")
        val _result: MutableList<Bookmark> = mutableListOf()
        while (_stmt.step()) {
          val _item: Bookmark
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpBookUuid: String
          _tmpBookUuid = _stmt.getText(_columnIndexOfBookUuid)
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpAnchors: String
          _tmpAnchors = _stmt.getText(_columnIndexOfAnchors)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreated: Long
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated)
          _item = Bookmark(_tmpUuid,_tmpBookUuid,_tmpChapter,_tmpBlock,_tmpRevision,_tmpAnchors,_tmpNote,_tmpCreated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all position rows for all users, unordered. Dirty and clean entries are both included,
   * unlike pending.
   */
  public override suspend fun allPositions(): List<PositionEntry> {
    val _sql: String = "SELECT * FROM positions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfWork: Int = getColumnIndexOrThrow(_stmt, "work")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfFraction: Int = getColumnIndexOrThrow(_stmt, "fraction")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSpeechChunk: Int = getColumnIndexOrThrow(_stmt, "speechChunk")
        val _columnIndexOfSpeechOffset: Int = getColumnIndexOrThrow(_stmt, "speechOffset")
        val _columnIndexOfAnchors: Int = getColumnIndexOrThrow(_stmt, "anchors")
        val _result: MutableList<PositionEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionEntry
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpWork: Int
          _tmpWork = _stmt.getLong(_columnIndexOfWork).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpFraction: Double
          _tmpFraction = _stmt.getDouble(_columnIndexOfFraction)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          // dirty is decoded the same way as hidden on the shelf: nonzero is true.
          _tmpDirty = _tmp != 0
          val _tmpSpeechChunk: Int
          _tmpSpeechChunk = _stmt.getLong(_columnIndexOfSpeechChunk).toInt()
          val _tmpSpeechOffset: Int
          _tmpSpeechOffset = _stmt.getLong(_columnIndexOfSpeechOffset).toInt()
          val _tmpAnchors: String
          _tmpAnchors = _stmt.getText(_columnIndexOfAnchors)
          _item = PositionEntry(_tmpUser,_tmpWork,_tmpKind,_tmpChapter,_tmpBlock,_tmpFraction,_tmpUpdated,_tmpRevision,_tmpDirty,_tmpSpeechChunk,_tmpSpeechOffset,_tmpAnchors)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all chapter_positions rows for all users in no set order, each mapped to a
   * ChapterPosition with five fields.
   */
  public override suspend fun allHistory(): List<ChapterPosition> {
    val _sql: String = "SELECT * FROM chapter_positions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfWork: Int = getColumnIndexOrThrow(_stmt, "work")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<ChapterPosition> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChapterPosition
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpWork: Int
          _tmpWork = _stmt.getLong(_columnIndexOfWork).toInt()
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = ChapterPosition(_tmpUser,_tmpWork,_tmpChapter,_tmpKind,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns cache rows whose key starts with work: for every user, since this query has no user
   * filter.
   */
  public override suspend fun workCache(): List<CacheEntry> {
    // In SQLite LIKE, % matches any run of characters including none, so 'work:' and 'work:42'
    // both match. LIKE ignores ASCII case by default, so 'WORK:42' matches too.
    val _sql: String = "SELECT * FROM cache WHERE key LIKE 'work:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          _item = CacheEntry(_tmpUser,_tmpKey,_tmpValue,_tmpUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Does an exact lookup on both user and key and returns null when no row matches. key is
   * compared with =, so % or _ inside it are plain characters.
   */
  public override suspend fun `get`(user: Int, key: String): CacheEntry? {
    val _sql: String = "SELECT * FROM cache WHERE user=? AND key=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _result: CacheEntry?
        if (_stmt.step()) {
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          _result = CacheEntry(_tmpUser,_tmpKey,_tmpValue,_tmpUpdated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The prefix argument is bound as the whole LIKE pattern, so callers must add the wildcard
   * themselves. For example, 'bm:%' matches 'bm:7', while 'bm:' matches only the key 'bm:'
   * (ignoring ASCII case). An underscore in prefix matches any single character.
   */
  public override suspend fun matching(user: Int, prefix: String): List<CacheEntry> {
    val _sql: String = "SELECT * FROM cache WHERE user=? AND key LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          _item = CacheEntry(_tmpUser,_tmpKey,_tmpValue,_tmpUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the download entries of all users and re-emits after any committed change to the cache
   * table. That includes changes to keys that are not download entries, in which case an identical
   * list is emitted again.
   */
  public override fun downloads(): Flow<List<CacheEntry>> {
    val _sql: String = "SELECT * FROM cache WHERE key LIKE 'download:%'"
    // Only cache is listed, so writes to other tables never trigger this query.
    return createFlow(__db, false, arrayOf("cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          _item = CacheEntry(_tmpUser,_tmpKey,_tmpValue,_tmpUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the latest position for one user, work and kind, or null if none is stored. The three
   * values bind as ?1 to ?3 in WHERE-clause order.
   */
  public override suspend fun position(
    user: Int,
    work: Int,
    kind: String,
  ): PositionEntry? {
    val _sql: String = "SELECT * FROM positions WHERE user=? AND work=? AND kind=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, work.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfWork: Int = getColumnIndexOrThrow(_stmt, "work")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfFraction: Int = getColumnIndexOrThrow(_stmt, "fraction")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSpeechChunk: Int = getColumnIndexOrThrow(_stmt, "speechChunk")
        val _columnIndexOfSpeechOffset: Int = getColumnIndexOrThrow(_stmt, "speechOffset")
        val _columnIndexOfAnchors: Int = getColumnIndexOrThrow(_stmt, "anchors")
        val _result: PositionEntry?
        if (_stmt.step()) {
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpWork: Int
          _tmpWork = _stmt.getLong(_columnIndexOfWork).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpFraction: Double
          _tmpFraction = _stmt.getDouble(_columnIndexOfFraction)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpSpeechChunk: Int
          _tmpSpeechChunk = _stmt.getLong(_columnIndexOfSpeechChunk).toInt()
          val _tmpSpeechOffset: Int
          _tmpSpeechOffset = _stmt.getLong(_columnIndexOfSpeechOffset).toInt()
          val _tmpAnchors: String
          _tmpAnchors = _stmt.getText(_columnIndexOfAnchors)
          _result = PositionEntry(_tmpUser,_tmpWork,_tmpKind,_tmpChapter,_tmpBlock,_tmpFraction,_tmpUpdated,_tmpRevision,_tmpDirty,_tmpSpeechChunk,_tmpSpeechOffset,_tmpAnchors)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one chapter record by all four of user, work, chapter and kind, bound as ?1 to ?4 in
   * that order. Returns null when that chapter has no record of that kind.
   */
  public override suspend fun history(
    user: Int,
    work: Int,
    chapter: Int,
    kind: String,
  ): ChapterPosition? {
    val _sql: String = "SELECT * FROM chapter_positions WHERE user=? AND work=? AND chapter=? AND kind=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, work.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, chapter.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfWork: Int = getColumnIndexOrThrow(_stmt, "work")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: ChapterPosition?
        if (_stmt.step()) {
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpWork: Int
          _tmpWork = _stmt.getLong(_columnIndexOfWork).toInt()
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _result = ChapterPosition(_tmpUser,_tmpWork,_tmpChapter,_tmpKind,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one user's positions still flagged dirty, most recently updated first. Each entry's
   * updated value is what synced later needs in order to clear it.
   */
  public override suspend fun pending(user: Int): List<PositionEntry> {
    // dirty=1 matches exactly the value the position adapter writes for true.
    val _sql: String = "SELECT * FROM positions WHERE user=? AND dirty=1 ORDER BY updated DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfWork: Int = getColumnIndexOrThrow(_stmt, "work")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfFraction: Int = getColumnIndexOrThrow(_stmt, "fraction")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSpeechChunk: Int = getColumnIndexOrThrow(_stmt, "speechChunk")
        val _columnIndexOfSpeechOffset: Int = getColumnIndexOrThrow(_stmt, "speechOffset")
        val _columnIndexOfAnchors: Int = getColumnIndexOrThrow(_stmt, "anchors")
        val _result: MutableList<PositionEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: PositionEntry
          val _tmpUser: Int
          _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
          val _tmpWork: Int
          _tmpWork = _stmt.getLong(_columnIndexOfWork).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChapter: Int
          _tmpChapter = _stmt.getLong(_columnIndexOfChapter).toInt()
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpFraction: Double
          _tmpFraction = _stmt.getDouble(_columnIndexOfFraction)
          val _tmpUpdated: Long
          _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpSpeechChunk: Int
          _tmpSpeechChunk = _stmt.getLong(_columnIndexOfSpeechChunk).toInt()
          val _tmpSpeechOffset: Int
          _tmpSpeechOffset = _stmt.getLong(_columnIndexOfSpeechOffset).toInt()
          val _tmpAnchors: String
          _tmpAnchors = _stmt.getText(_columnIndexOfAnchors)
          _item = PositionEntry(_tmpUser,_tmpWork,_tmpKind,_tmpChapter,_tmpBlock,_tmpFraction,_tmpUpdated,_tmpRevision,_tmpDirty,_tmpSpeechChunk,_tmpSpeechOffset,_tmpAnchors)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one shelf row by its uuid. This statement touches only shelf_books; the book's
   * bookmarks, positions and history have their own delete calls below.
   */
  public override suspend fun deleteShelf(uuid: String) {
    val _sql: String = "DELETE FROM shelf_books WHERE uuid=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        // step runs the DELETE once. A uuid with no row simply deletes nothing, and no error is
        // raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a single bookmark by its own uuid, whereas deleteBookBookmarks matches on bookUuid.
   */
  public override suspend fun deleteBookmark(uuid: String) {
    val _sql: String = "DELETE FROM bookmarks WHERE uuid=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all bookmarks of the book whose uuid is given, matched against bookUuid. Matching zero
   * rows is not an error.
   */
  public override suspend fun deleteBookBookmarks(uuid: String) {
    val _sql: String = "DELETE FROM bookmarks WHERE bookUuid=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * owner binds to the user column and id to the work column. This clears that work's latest
   * positions of every kind at once.
   */
  public override suspend fun deleteBookPositions(owner: Int, id: Int) {
    val _sql: String = "DELETE FROM positions WHERE user=? AND work=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same owner-to-user and id-to-work binding as deleteBookPositions, applied to
   * chapter_positions. Every chapter and kind recorded for that work is deleted.
   */
  public override suspend fun deleteBookHistory(owner: Int, id: Int) {
    val _sql: String = "DELETE FROM chapter_positions WHERE user=? AND work=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one user's cache rows whose key is LIKE the given pattern. As in matching, the pattern
   * needs its own %: 'work:%' clears all work entries for that user, while 'work:' clears only
   * keys equal to it apart from ASCII case.
   */
  public override suspend fun deletePrefix(user: Int, prefix: String) {
    val _sql: String = "DELETE FROM cache WHERE user=? AND key LIKE ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears dirty only when updated still equals the value the caller synced. For example, pending
   * returns an entry with updated 1000, and before synced runs the stored row is replaced with
   * updated 1005. synced(user, work, kind, 1000) then matches no row, so the newer entry keeps
   * dirty 1 and appears in the next pending.
   */
  public override suspend fun synced(
    user: Int,
    work: Int,
    kind: String,
    updated: Long,
  ) {
    val _sql: String = "UPDATE positions SET dirty=0 WHERE user=? AND work=? AND kind=? AND updated=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, work.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _argIndex = 4
        // updated is bound as a Long without narrowing, so the equality test compares the full
        // stored value.
        _stmt.bindLong(_argIndex, updated)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every cache row of one user regardless of key. Other users' rows and the other tables
   * are untouched.
   */
  public override suspend fun clearCache(user: Int) {
    val _sql: String = "DELETE FROM cache WHERE user=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all latest positions of the user, dirty ones included, so those entries no longer
   * appear in pending.
   */
  public override suspend fun clearPositions(user: Int) {
    val _sql: String = "DELETE FROM positions WHERE user=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all chapter history of the user across every work and kind.
   */
  public override suspend fun clearHistory(user: Int) {
    val _sql: String = "DELETE FROM chapter_positions WHERE user=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, user.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes: every field bound or read in this DAO is text, an integer or a
     * real, so no TypeConverter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
