/*
 * Writes the library to a zip archive at a content Uri and reads such an archive back into it.
 * Export and restore both run on the IO dispatcher while holding library.mutations, so they never
 * overlap each other or any other code that takes that lock. Export stores a manifest.json built
 * in one database transaction and can also store every file of each local book. Restore copies the
 * archive into a private cache workspace and unzips it. It then checks the manifest, matches
 * incoming books against the current shelf and rewrites their ids, and saves everything in one
 * transaction before applying settings.
 */
package ru.fenrira.data

import android.net.Uri
import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.fenrira.domain.BookImporter

class LibraryBackup(
  private val library: PersonalLibrary,
  internal val preferences: Preferences,
) {
  internal val dao = library.dao
  suspend fun export(uri: Uri, includeBooks: Boolean, settings: ReaderSettings): String = library.mutations.withLock {
    withContext(Dispatchers.IO) {
      val json = library.database.withTransaction { snapshot(settings, includeBooks) }
      // Only books with source local have files on disk; other books travel only as their manifest
      // entry.
      val books = json.getJSONArray("books").objects().filter { it.getString("source") == "local" }
      val files = ArrayList<File>()
      if (includeBooks) books.forEach { book ->
        val directory = library.directory(book.getString("uuid"))
        // A local book without book.json fails the whole export, rather than producing an archive
        // that restore would skip.
        require(File(directory, "book.json").isFile) { "Не найдены данные книги ${book.getString("title")}" }
        files += directory.walkTopDown().filter(File::isFile).toList()
      }
      val manifest = json.toString().toByteArray(Charsets.UTF_8)
      require(manifest.size <= 16 * 1024 * 1024) { "Слишком много метаданных для одной резервной копии" }
      // With fewer than 30 000 book files plus manifest.json, the archive has at most 30 000
      // entries, the count restore passes to unzip.
      require(files.size < 30_000) { "Слишком много файлов для одной резервной копии" }
      val filesSize = files.sumOf { it.length() }
      // The cap of 1 008 MiB on manifest plus raw file sizes stays below the 1 GiB restore
      // accepts. Every check runs before the Uri is opened, so a rejected export writes nothing.
      require(filesSize + manifest.size <= 1_008L * 1024 * 1024) { "Резервная копия больше 1 ГБ. Экспортируйте без файлов книг" }
      // Mode wt truncates an existing target; a null stream becomes an error.
      library.context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
        ZipOutputStream(output.buffered()).use { zip ->
          zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest); zip.closeEntry()
          files.forEach { file ->
            ensureActive()
            // Entry names are paths relative to library.root with forward slashes, under books/,
            // where restore looks each book up by uuid.
            zip.putNextEntry(ZipEntry("books/${file.relativeTo(library.root).invariantSeparatorsPath}"))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
          }
        }
      } ?: error("Не удалось создать резервную копию")
      "Резервная копия сохранена" + if (includeBooks) " вместе с локальными книгами" else ". Файлы книг не включены"
    }
  }

  suspend fun restore(uri: Uri): String = library.mutations.withLock {
    withContext(Dispatchers.IO) {
      library.cleanupOrphans()
      // Each run gets its own random workspace, removed in the finally block whether restore
      // succeeds or fails.
      val workspace = File(library.context.cacheDir, "restore-${UUID.randomUUID()}").apply { mkdirs() }
      val imported = ArrayList<File>()
      // Copied book directories are removed again unless the database write went through
      var committed = false
      try {
        val archive = File(workspace, "backup.zip")
        var total = 0L
        library.context.contentResolver.openInputStream(uri)?.use { input ->
          FileOutputStream(archive).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
              ensureActive()
              val read = input.read(buffer); if (read < 0) break
              total += read
              // Bytes are counted during the copy, so an oversized source stops after at most 1
              // GiB plus one buffer.
              require(total <= 1024L * 1024 * 1024) { "Архив больше 1 ГБ" }
              output.write(buffer, 0, read)
            }
          }
        } ?: error("Не удалось открыть копию")
        val files = File(workspace, "unpacked")
        BookImporter.unzip(archive, files, 1024L * 1024 * 1024, 30_000)
        // Manifest size is checked before its text is read into memory.
        val manifest = File(files, "manifest.json"); require(manifest.isFile && manifest.length() <= 16 * 1024 * 1024) { "Некорректная резервная копия" }
        val json = JSONObject(manifest.readText())
        // optString and optInt return empty and 0 for missing keys, so a manifest without format
        // or version is rejected.
        require(json.optString("format") == "fenrira-backup" && json.optInt("version") == 1) { "Версия резервной копии не поддерживается" }
        val settings = SettingsCodec.decode(json.getJSONObject("settings"))
        val incomingBooks = json.getJSONArray("books").objects().map(::readBook)
        // Duplicate uuids are rejected because uuidMap, directory names and bookmark links are all
        // keyed by uuid.
        require(incomingBooks.map(ShelfBook::uuid).distinct().size == incomingBooks.size) { "Повторяющиеся идентификаторы в копии" }
        val existing = dao.shelfSnapshot()
        // Imported local books take work ids counting down from the reserved one
        var nextWorkId = library.reserveIds(incomingBooks.count { it.source == "local" })
        // remap maps the backup's (owner, routeId) pair to the final book, uuidMap maps old uuid
        // to final uuid, and picked holds the rows to insert.
        val remap = linkedMapOf<Pair<Int, Int>, ShelfBook>(); val uuidMap = linkedMapOf<String, String>(); val picked = ArrayList<ShelfBook>(); var skipped = 0
        incomingBooks.forEach { incoming ->
          ensureActive()
          // A remote match needs source at on both sides plus equal owner and routeId.
          val remote = existing.firstOrNull { it.owner == incoming.owner && it.routeId == incoming.routeId && it.source == "at" && incoming.source == "at" }
          // A local book equal in hash and metadata to one on the shelf reuses that book's ids and
          // files, and nothing is copied.
          val local = if (incoming.source == "local") existing.firstOrNull { it.source == "local" && it.hash == incoming.hash && it.metadata == incoming.metadata } ?: run {
            val source = BookImporter.contained(File(files, "books"), incoming.uuid)
            // A skipped book gets no remap entry, so its positions, history, bookmarks and
            // settings are dropped as well.
            if (!File(source, "book.json").isFile) { skipped++; return@forEach }
            val document = JSONObject(File(source, "book.json").readText())
            require(document.has("sections") && document.getJSONArray("sections").length() > 0) { "В копии отсутствует текст книги" }
            // Each section needs a title and either a file inside the book directory or inline
            // html; a missing key throws.
            document.getJSONArray("sections").objects().forEach { part ->
              part.getString("title")
              if (part.has("file")) require(BookImporter.contained(source, part.getString("file")).isFile) { "Раздел книги отсутствует в копии" }
              else part.getString("html")
            }
            // If the reservation returned -5, the first copied book gets routeId -5 and the next
            // -6. A uuid already on the shelf is replaced with a fresh one.
            val target = incoming.copy(uuid = if (existing.any { it.uuid == incoming.uuid }) UUID.randomUUID().toString() else incoming.uuid, owner = 0, routeId = nextWorkId).also { nextWorkId-- }
            val directory = library.directory(target.uuid)
            require(!directory.exists()) { "Каталог книги уже существует" }
            // The directory is recorded before copying, so a partial copy is deleted if restore
            // fails.
            imported += directory
            require(source.copyRecursively(directory)) { "Не удалось восстановить файлы книги" }
            target
          } else null
          val mapped = remote ?: local ?: incoming.copy(uuid = if (existing.any { it.uuid == incoming.uuid }) UUID.randomUUID().toString() else incoming.uuid)
          remap[incoming.owner to incoming.routeId] = mapped
          uuidMap[incoming.uuid] = mapped.uuid
          // Books already on the shelf are only remapped, never inserted again.
          if (existing.none { it.uuid == mapped.uuid }) picked += mapped
        }
        val positions = json.getJSONArray("positions").objects().mapNotNull { item ->
          val book = remap[item.getInt("user") to item.getInt("work")] ?: return@mapNotNull null
          // Positions are rewritten to the final owner and routeId.
          readPosition(item).copy(user = book.owner, work = book.routeId)
        }
        val history = json.getJSONArray("history").objects().mapNotNull { item ->
          val book = remap[item.getInt("user") to item.getInt("work")] ?: return@mapNotNull null
          val value = JSONObject(item.getString("value")).apply { put("dirty", false) }
          ChapterPosition(book.owner, book.routeId, item.getInt("chapter"), validKind(item.getString("kind")), value.toString())
        }
        val bookmarks = json.getJSONArray("bookmarks").objects().mapNotNull { item ->
          val book = uuidMap[item.getString("bookUuid")] ?: return@mapNotNull null
          // The uuid round trip rejects malformed ids, and notes are cut to 2000 characters.
          Bookmark(UUID.fromString(item.getString("uuid")).toString(), book, item.getInt("chapter"), item.getInt("block"), item.getString("revision"), item.getString("anchors"), item.getString("note").take(2000), item.getLong("created"))
        }
        val incomingOverrides = json.optJSONObject("bookSettings")?.let { objects ->
          objects.keys().asSequence().mapNotNull { old -> uuidMap[old]?.let { it to SettingsCodec.decode(objects.getJSONObject(old)) } }.toMap()
        }.orEmpty()
        library.database.withTransaction { restoreItems(picked, positions, history, bookmarks) }
        // Set right after the transaction, so a failure while saving preferences keeps the copied
        // directories that the database now refers to.
        committed = true
        preferences.update(settings); preferences.mergeBookOverrides(incomingOverrides)
        "Восстановлено книг: ${picked.size}, закладок: ${bookmarks.size}." + if (skipped > 0) " Без файлов пропущено: $skipped. Добавьте эти книги и повторите восстановление." else ""
      } finally {
        if (!committed) imported.forEach { it.deleteRecursively() }
        workspace.deleteRecursively()
      }
    }
  }

  /**
   * Only read and speech are accepted; anything else aborts the restore.
   */
  private fun validKind(value: String): String = value.takeIf { it in setOf("read", "speech") } ?: throw IllegalArgumentException("Некорректная позиция")

  internal fun bookJson(b: ShelfBook): JSONObject = JSONObject().put("uuid", b.uuid).put("owner", b.owner).put("routeId", b.routeId).put("source", b.source).put("title", b.title).put("authors", b.authors).put("format", b.format).put("hash", b.hash).put("added", b.added).put("state", b.state).put("hidden", b.hidden).put("metadata", b.metadata).put("collections", b.collections)
  /**
   * Mirror of bookJson; a missing key or a malformed uuid throws and aborts the restore.
   */
  private fun readBook(item: JSONObject): ShelfBook {
    val source = item.getString("source"); require(source in setOf("local", "at")) { "Неизвестный источник" }
    val id = item.getInt("routeId"); val owner = item.getInt("owner")
    // Local books need a negative routeId and owner 0, and at books need both positive. For
    // example, local with routeId 7 is rejected.
    require(if (source == "local") id < 0 && owner == 0 else id > 0 && owner > 0) { "Некорректный источник книги" }
    // collections defaults to an empty JSON array when the manifest lacks it.
    return ShelfBook(UUID.fromString(item.getString("uuid")).toString(), owner, id, source, item.getString("title"), item.getString("authors"), item.getString("format"), item.getString("hash"), item.getLong("added"), item.getString("state"), item.getBoolean("hidden"), item.getString("metadata"), item.optString("collections", "[]"))
  }
  internal fun positionJson(p: PositionEntry): JSONObject = JSONObject().put("user", p.user).put("work", p.work).put("kind", p.kind).put("chapter", p.chapter).put("block", p.block).put("fraction", p.fraction).put("updated", p.updated).put("revision", p.revision).put("speechChunk", p.speechChunk).put("speechOffset", p.speechOffset).put("anchors", p.anchors)
  /**
   * Out-of-range values are clamped rather than rejected: block -3 becomes 0 and fraction 1.4
   * becomes 1.0.
   */
  private fun readPosition(item: JSONObject): PositionEntry = PositionEntry(item.getInt("user"), item.getInt("work"), validKind(item.getString("kind")), item.getInt("chapter"), item.getInt("block").coerceAtLeast(0), item.getDouble("fraction").coerceIn(0.0, 1.0), item.getLong("updated"), item.getString("revision"), false, speechChunk = item.getInt("speechChunk").coerceAtLeast(0), speechOffset = item.getInt("speechOffset").coerceAtLeast(0), anchors = item.getString("anchors"))
}
