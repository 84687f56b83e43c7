/*
 * Keeps the books the user imports from their own files. Import copies the file into a per-book
 * directory under root, hashes it and reuses an existing book with the same content. Otherwise it
 * parses the file into numbered section HTML files and a book.json manifest, then writes a shelf
 * row with a negative id. The reading calls find the shelf row by id, load the manifest once per
 * uuid into the manifests cache, and read section files from the book's directory. Import and
 * removeLocal both hold mutations, and registerAt holds its own registry lock.
 */
package ru.fenrira.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist
import ru.fenrira.domain.Author
import ru.fenrira.domain.BookImporter
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.TextBlock
import ru.fenrira.domain.TextProcessing
import ru.fenrira.domain.Work

class PersonalLibrary(val context: Context, val database: ReaderDatabase) {
    val dao = database.dao()
    /**
     * Resolved to its canonical path and created when the class is built. Each local book lives in
     * a subdirectory named by its shelf uuid.
     */
    val root = File(context.filesDir, "books").canonicalFile.apply { mkdirs() }
    /**
     * import and removeLocal hold this lock for their whole file and database work, so an import
     * never overlaps a removal or another import.
     */
    val mutations = Mutex()
    /**
     * Serializes registerAt's read-then-write. Without it, two calls for the same user and work
     * could both find no row and insert two rows with different uuids.
     */
    private val registry = Mutex()
    /**
     * Holds each parsed book.json by book uuid. json fills it on first use and removeLocal drops
     * the entry.
     */
    private val manifests = ConcurrentHashMap<String, JSONObject>()

    fun directory(uuid: String): File {
        // The uuid must survive a UUID.fromString/toString round trip unchanged. Uppercase or
        // shortened forms fail this check, so the directory name can only be a canonical lowercase
        // uuid.
        require(runCatching { UUID.fromString(uuid).toString() == uuid }.getOrDefault(false)) { "Недопустимый идентификатор книги" }
        return BookImporter.contained(root, uuid)
    }

    // Local books get ids below zero, counting down from the lowest one already handed out.
    suspend fun reserveIds(count: Int): Int = database.withTransaction {
        // The counter is stored as a cache entry for user 0; it is 0 when the entry is missing.
        val stored = dao.get(0, "local-id-sequence")?.value?.toIntOrNull() ?: 0
        val lowest = dao.shelfSnapshot().filter { it.source == "local" }.minOfOrNull { it.routeId } ?: 0
        // Starts below both the stored counter and the lowest local id on the shelf. With stored
        // -5, lowest -7 and count 3, end is -8 and start is -10. The counter becomes -10 and -8 is
        // returned, so ids -8, -9 and -10 are reserved. subtractExact throws on overflow instead
        // of wrapping to a positive id.
        val end = Math.subtractExact(minOf(stored, lowest), 1)
        // A count of zero or less reserves a single id.
        val start = Math.subtractExact(end, count.coerceAtLeast(1) - 1)
        dao.put(CacheEntry(0, "local-id-sequence", start.toString()))
        end
    }
    suspend fun nextId() = reserveIds(1)
    /**
     * Negative ids are local books, which belong to owner 0. Any other id gives null.
     */
    fun owner(id: Int): Int? = if (id < 0) 0 else null

    /**
     * Throws IllegalStateException when the owner has no shelf row for this id.
     */
    suspend fun row(id: Int, owner: Int = 0): ShelfBook =
        dao.shelfBook(owner, id) ?: error("Книга не найдена на полке")

    /**
     * An existing row keeps its uuid, state and collections; only title, authors and metadata are
     * refreshed. A new row gets a random uuid, source "at" and the work's state, with "None"
     * replaced by "Saved". The returned work carries the row's state, uuid and collection names.
     */
    suspend fun registerAt(work: Work, user: Int): Work = registry.withLock {
        val existing = dao.shelfBook(user, work.id)
        val item = existing?.copy(
            title = work.title,
            authors = work.authors.joinToString { it.name },
            metadata = work.raw
        ) ?: ShelfBook(
            UUID.randomUUID().toString(), user, work.id, "at",
            work.title, work.authors.joinToString { it.name }, state = work.libraryState.takeUnless { it == "None" } ?: "Saved",
            metadata = work.raw
        )
        dao.putShelf(item)
        work.copy(libraryState = item.state, bookUuid = item.uuid, collections = collectionNames(item.collections))
    }

    suspend fun migrateAtRegistry() {
        dao.workCache().forEach { entry ->
            if (entry.user <= 0) return@forEach
            // The work id is the part of the key after the first ':'. Entries for user 0 or below,
            // or without a numeric id, are skipped.
            val id = entry.key.substringAfter(':').toIntOrNull() ?: return@forEach
            // runCatching keeps one unreadable entry from stopping the rest of the migration.
            if (dao.shelfBook(entry.user, id) == null) runCatching { registerAt(parseWork(JSONObject(entry.value)), entry.user) }
        }
    }

    /**
     * Deletes directories under root that are named by a canonical uuid but are not used by any
     * local shelf row. Call it while holding mutations, as import does. An import still in
     * progress has a directory but no shelf row yet, so it would look orphaned.
     */
    suspend fun cleanupOrphans() {
        val referenced = dao.shelfSnapshot().filter { it.source == "local" }.map { it.uuid }.toSet()
        root.listFiles()?.filter {
            it.isDirectory && it.name !in referenced && runCatching { UUID.fromString(it.name).toString() == it.name }.getOrDefault(false)
        }?.forEach { directory(it.name).deleteRecursively() }
    }

    suspend fun import(uri: Uri, encoding: String? = null): ImportResult = mutations.withLock { withContext(Dispatchers.IO) {
        cleanupOrphans()
        // Uses the provider's display name first, then the last path segment, then a default name.
        // The name is used for the .txt check, passed to the parser and stored in the manifest.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "Книга.fb2"
        // An encoding is applied only to .txt files. For other formats it is dropped, so it has no
        // effect on duplicate detection or the manifest.
        val requestedEncoding = encoding?.takeIf { name.endsWith(".txt", ignoreCase = true) }
        val uuid = UUID.randomUUID().toString()
        val directory = directory(uuid)
        directory.mkdirs()
        // Any failure from here on deletes the new directory, so a partial book is never left
        // behind.
        try {
            // The copy checks for cancellation on each chunk. It fails with
            // IllegalArgumentException once the running total passes BookImporter.MAX_FILE; the
            // check runs before the write, so the copy on disk never goes over the limit.
            val source = File(directory, "original")
            (context.contentResolver.openInputStream(uri) ?: error("Не удалось открыть файл")).use { input ->
                source.outputStream().use { output -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var total = 0L; while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; total += read; require(total <= BookImporter.MAX_FILE) { "Файл больше 64 МБ" }; output.write(buffer, 0, read) } }
            }
            // SHA-256 of the copied bytes as lowercase hex, 64 characters.
            val digest = source.inputStream().use { stream ->
                val hash = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                }
                hash.digest().joinToString("") { "%02x".format(it) }
            }
            // An existing local book with the same hash is reused when no encoding was requested,
            // or when it was stored with the same one. A .txt file imported again with a different
            // explicit encoding becomes a new book. The true flag marks the result as an existing
            // book.
            dao.shelfSnapshot().firstOrNull { it.source == "local" && it.hash == digest && (requestedEncoding == null || JSONObject(it.metadata).optString("encoding") == requestedEncoding) }?.let {
                directory.deleteRecursively()
                return@withContext ImportResult(it.routeId, it.title, true)
            }
            val parsed = BookImporter.parse(source, name, directory, requestedEncoding)
            // The import is rejected unless at least one section has visible text once its HTML is
            // parsed.
            require(parsed.sections.any { Jsoup.parse(it.html).text().isNotBlank() }) { "В книге нет текста" }
            val sections = parsed.sections.mapIndexed { index, section ->
                val relative = "sections/${index + 1}.html"
                File(directory, relative).apply { parentFile!!.mkdirs(); writeText(section.html) }
                val text = Jsoup.parse(section.html)
                // If the parser gave no contents, h1–h4 headings with an id become the entries,
                // leaving out any heading whose text equals the section title.
                val toc = section.toc.ifEmpty {
                    text.select("h1[id],h2[id],h3[id],h4[id]").map { it.text() to it.id() }.filter { it.first != section.title }
                }
                // length is the plain-text character count, which chapters reads back.
                JSONObject().put("title", section.title).put("file", relative).put("length", text.text().length)
                    .put("toc", JSONArray(toc.map { JSONObject().put("title", it.first).put("id", it.second) }))
            }
            val manifest = JSONObject().put("title", parsed.title).put("authors", parsed.authors)
                .put("format", parsed.format).put("cover", parsed.cover).put("series", parsed.series).put("name", name)
                .put("encoding", requestedEncoding ?: "auto")
                .put("sections", JSONArray(sections))
            // The section files and manifest are written before the id is taken, and the shelf row
            // comes last. A book only shows on the shelf once its files are complete.
            File(directory, "book.json").writeText(manifest.toString())
            // nextId commits in its own transaction, so an id taken by a failed import is skipped
            // and not reused.
            val id = nextId()
            dao.putShelf(ShelfBook(uuid, 0, id, "local", parsed.title,
                parsed.authors, parsed.format, digest,
                metadata = JSONObject().put("encoding", requestedEncoding ?: "auto").toString()))
            ImportResult(id, parsed.title, false, parsed.warnings.joinToString(" "))
        } catch (error: Exception) {
            // CancellationException is an Exception too, so a cancelled import also removes its
            // directory before the exception propagates.
            directory.deleteRecursively(); throw error
        }
    } }

    /**
     * The manifest file is read only on the first call for each uuid; later calls return the
     * cached object.
     */
    private fun json(book: ShelfBook) = manifests.getOrPut(book.uuid) { JSONObject(File(directory(book.uuid), "book.json").readText()) }

    // The user's own file: no author's choice restricts speech, so a local book may always be spoken.
    suspend fun localWork(id: Int): Work = withContext(Dispatchers.IO) {
        val book = row(id)
        val manifest = json(book)
        val position = dao.position(0, id, "read")
        // A cover starting with "asset:" is resolved inside the book's directory to an absolute
        // path; a blank cover gives an empty string. Reading progress comes from the owner-0
        // "read" position, and its times are written as ISO-8601 instants.
        Work(id, book.title, listOf(Author(0, book.authors)), manifest.optString("cover").removePrefix("asset:").takeIf(String::isNotBlank)?.let { BookImporter.contained(directory(book.uuid), it).absolutePath }.orEmpty(), libraryState = book.state, seriesTitle = manifest.optString("series"), lastChapterId = position?.chapter, lastProgress = position?.fraction ?: 0.0, lastRead = position?.let { Instant.ofEpochMilli(it.updated).toString() }.orEmpty(), added = Instant.ofEpochMilli(book.added).toString(), bookUuid = book.uuid, source = "local", format = book.format, collections = collectionNames(book.collections), enableTts = true)
    }

    suspend fun chapters(id: Int): List<Chapter> = withContext(Dispatchers.IO) {
        val book = row(id)
        val sections = json(book).getJSONArray("sections")
        (0 until sections.length()).map { index ->
            val section = sections.getJSONObject(index)
            val title = section.getString("title")
            // Manifests that store section HTML inline and have no length get it measured here.
            val length = if (section.has("length")) section.getInt("length") else Jsoup.parse(section.getString("html")).text().length
            val toc = section.optJSONArray("toc").objects().map { it.getString("title") to it.getString("id") }
            // The chapter id is the 1-based section index, the same number html and blocks expect.
            Chapter(index + 1, id, title, index, false, true, length, book.hash, toc)
        }
    }

    suspend fun html(id: Int, chapter: Int): String = withContext(Dispatchers.IO) {
        val book = row(id)
        // chapter is 1-based; a number outside the sections throws JSONException.
        val section = json(book).getJSONArray("sections").getJSONObject(chapter - 1)
        // Reads the section file when the manifest names one, otherwise the HTML stored inline.
        if (section.has("file")) BookImporter.contained(directory(book.uuid), section.getString("file")).readText() else section.getString("html")
    }

    suspend fun blocks(id: Int, chapter: Int): List<TextBlock> = withContext(Dispatchers.IO) {
        val book = row(id)
        val source = html(id, chapter)
        // Extends Jsoup's relaxed safelist with more tags, an id on any element, "asset" image
        // sources and "fenrira" or "#" links. Relative links are kept because the base URI is
        // empty.
        val safe = Safelist.relaxed().addTags("section", "aside", "sup", "sub", "span", "figure", "figcaption", "s")
            .addAttributes(":all", "id").addProtocols("img", "src", "asset").addProtocols("a", "href", "fenrira", "#")
        val cleaned = Jsoup.clean(source, "", safe.preserveRelativeLinks(true))
        val document = Jsoup.parseBodyFragment(cleaned)
        document.select("script,style,iframe,object").remove()
        val containers = setOf("p", "li", "blockquote", "figure", "aside", "table", "pre")
        // Only outermost blocks are kept: an element inside p, li, blockquote, figure, aside,
        // table or pre is dropped because its text is already in the container's block. For
        // example, <li><p>x</p></li> gives one "li" block.
        val elements = document.body().select("p,h1,h2,h3,h4,h5,h6,li,blockquote,figure,img,aside,table,pre")
            .filter { candidate -> candidate.parents().none { it.tagName() in containers } }
        val blocks = mutableListOf<TextBlock>()
        elements.forEachIndexed { index, element ->
            val images = if (element.tagName() == "img") listOf(element) else element.select("img").toList()
            // Images are removed from a copy, so the text block leaves them out; each image then
            // becomes its own block after the text.
            val clone = element.clone()
            clone.select("img").remove()
            val text = clone.text()
            // Falls back to the element's position in the filtered list; image blocks add
            // "-image-N" to this id.
            val identity = element.id().ifBlank { "block-$index" }
            if (text.isNotBlank()) {
                // aside elements get the kind "note", which search skips.
                blocks += TextBlock(identity, text, if (element.tagName() == "aside") "note" else element.tagName(),
                    clone.outerHtml())
            }
            images.forEachIndexed { imageIndex, image ->
                val source = image.attr("src")
                // Only "asset:" images whose file exists in the book's directory become blocks;
                // others are dropped.
                if (!source.startsWith("asset:")) return@forEachIndexed
                val file = BookImporter.contained(directory(book.uuid), source.removePrefix("asset:"))
                if (file.isFile) blocks += TextBlock("$identity-image-$imageIndex", image.attr("alt").ifBlank { "Иллюстрация" }, "img", image = file.absolutePath)
            }
        }
        // When no block element gave any content, the whole body text becomes a single block. A
        // blank body gives an empty list.
        blocks.ifEmpty { val text = document.body().text(); if (text.isBlank()) emptyList() else listOf(TextBlock("block-0", text)) }
    }

    suspend fun open(id: Int, chapter: Int?): ReaderContent {
        val work = localWork(id)
        val chapters = chapters(id)
        val position = dao.position(0, id, "read")
        // Uses the requested chapter, then the saved one, then the first. first() throws if the
        // book has no sections.
        val current = chapters.firstOrNull { it.id == (chapter ?: position?.chapter) } ?: chapters.first()
        return ReaderContent(work, current, chapters, blocks(id, current.id))
    }

    suspend fun saveRead(content: ReaderContent, block: Int, completed: Boolean) {
        // Clamped to the last block, or to 0 when there are no blocks.
        val index = block.coerceIn(0, content.blocks.lastIndex.coerceAtLeast(0))
        // The fraction is the share of the chapter's characters before the block. Blocks of 100,
        // 50 and 50 characters at index 2 give 150/200 = 0.75; completed gives 1.0.
        val fraction = if (completed) 1.0 else content.blocks.take(index).sumOf { it.text.length }
            .toDouble() / content.blocks.sumOf { it.text.length }.coerceAtLeast(1)
        dao.saveForOwner(PositionEntry(0, content.work.id, "read", content.chapter.id, index, fraction, System.currentTimeMillis(), content.chapter.revision, false, anchors = TextProcessing.anchors(content.blocks, index)))
    }

    suspend fun removeLocal(id: Int): Boolean = mutations.withLock { withContext(Dispatchers.IO) {
        val book = row(id)
        // The rows are deleted in one transaction before the files. If the file deletion then
        // fails, the directory has no shelf row and cleanupOrphans removes it on a later import.
        database.withTransaction { removeLocalData(this@PersonalLibrary, book, id) }
        manifests -= book.uuid
        directory(book.uuid).deleteRecursively()
    } }

    suspend fun search(store: ReaderStore, id: Int, query: String): Pair<List<SearchHit>, String> =
        withContext(Dispatchers.IO) { searchChapters(this, store, query, id) }
}

/**
 * Reads a JSON array of strings. Invalid or non-string content gives an empty list.
 */
fun collectionNames(value: String): List<String> =
    runCatching { JSONArray(value).let { json -> List(json.length(), json::getString) } }.getOrDefault(emptyList())
