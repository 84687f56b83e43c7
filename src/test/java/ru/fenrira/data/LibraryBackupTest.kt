/*
 * Exercises LibraryBackup end to end under Robolectric. Export writes a zip with manifest.json,
 * plus each local book's folder when asked, to a content Uri. Restore reads such a zip back into
 * the personal library, the DAO and preferences. Each test builds a shelf of one imported TXT book
 * and one service book and exports it. It then restores either that copy or an edited zip, to see
 * which defects are refused and what comes back.
 */
package ru.fenrira.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrira.ReaderApp
import ru.fenrira.data.GatewayDouble.Companion.thrown

@RunWith(RobolectricTestRunner::class)
class LibraryBackupTest {
    private val app = ApplicationProvider.getApplicationContext<ReaderApp>()
    private val dao = app.database.dao()
    private val backup = LibraryBackup(app.personal, app.preferences)
    private val out = File(app.cacheDir, "backup.zip")
    /** The picked target of an export; each opening starts the file anew, as mode "wt" does. */
    private val target = Uri.parse("content://documents/backup.zip").also { uri ->
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(out) }
    }

    /** A local TXT book with a bookmark and a reading place, next to a book of the service's shelf. */
    private suspend fun shelf(): ShelfBook {
        // Importing a real file gives the book a uuid, a negative routeId, a hash and a folder,
        // like any local book.
        val text = File(app.cacheDir, "Книга.txt").apply { writeText("Первая строка.\n\nВторая строка.") }
        val book = app.personal.row(app.personal.import(Uri.fromFile(text)).id)
        dao.putBookmark(Bookmark(UUID.randomUUID().toString(), book.uuid, 1, 1, book.hash, "", "Заметка"))
        // User 0 holds the place of a local book; its 0.5 fraction is what restore must bring
        // back.
        dao.save(PositionEntry(0, book.routeId, "read", 1, 1, 0.5, 1000, book.hash, false))
        // A service row with source "at" for user 101, so the manifest lists both sources.
        dao.putShelf(ShelfBook(UUID.randomUUID().toString(), 101, 7, "at", "Сетевая", "Автор"))
        return book
    }

    /**
     * Reads every entry fully into memory, keyed by name.
     */
    private fun entries(file: File) = ZipFile(file).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() } }

    /**
     * Writes the given entries into a fresh temp zip, so restore can be handed an altered copy
     * through a file Uri.
     */
    private fun zip(entries: Map<String, ByteArray>) = Uri.fromFile(File.createTempFile("edited", ".zip", app.cacheDir).apply {
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
    })

    @Test fun exportWritesShelfPlacesBookmarksSettingsAndBookFiles() = runBlocking {
        val book = shelf()
        backup.export(target, true, ReaderSettings(fontSize = 24f))
        val files = entries(out)
        val manifest = JSONObject(String(files.getValue("manifest.json")))
        assertEquals(listOf("at", "local"), manifest.getJSONArray("books").objects().map { it.getString("source") }.sorted())
        assertEquals(listOf(book.uuid to "Заметка"), manifest.getJSONArray("bookmarks").objects().map { it.getString("bookUuid") to it.getString("note") })
        assertEquals(listOf(book.routeId), manifest.getJSONArray("positions").objects().map { it.getInt("work") })
        assertEquals(1, manifest.getJSONArray("history").length())
        assertEquals(24.0, manifest.getJSONObject("settings").getDouble("fontSize"), 0.0)
        // The local book's data goes under books/<uuid>/.
        assertTrue("books/${book.uuid}/book.json" in files)
        // Without book files only the manifest is written, over the earlier copy.
        backup.export(target, false, ReaderSettings())
        assertEquals(setOf("manifest.json"), entries(out).keys)
        // A local book whose data is missing makes an export with files fail.
        File(app.personal.directory(book.uuid), "book.json").delete()
        assertTrue(thrown { backup.export(target, true, ReaderSettings()) } is IllegalArgumentException)
    }

    @Test fun restoreRefusesBrokenCopiesAndBringsBackARemovedBookOnce() = runBlocking {
        val book = shelf()
        backup.export(target, true, ReaderSettings(fontSize = 24f))
        val files = entries(out)
        // Rebuilds the zip with manifest.json replaced by a changed copy, while every book file
        // stays as exported.
        fun edited(change: (JSONObject) -> Unit) = zip(files + ("manifest.json" to JSONObject(String(files.getValue("manifest.json"))).also(change).toString().toByteArray()))
        // Removing the book first gives restore something to add back.
        app.personal.removeLocal(book.routeId)
        listOf(
            edited { it.put("version", 2) } to "Версия резервной копии не поддерживается",
            edited { it.getJSONArray("books").put(it.getJSONArray("books").get(0)) } to "Повторяющиеся идентификаторы в копии",
            edited { json -> json.getJSONArray("books").objects().first { it.getString("source") == "local" }.put("routeId", 5) } to "Некорректный источник книги",
            zip(files - "manifest.json") to "Некорректная резервная копия",
            edited { it.getJSONArray("positions").getJSONObject(0).put("kind", "listen") } to "Некорректная позиция", // after the book files were copied
        ).forEach { (uri, message) -> assertEquals(message, thrown { backup.restore(uri) }.message) }
        // Refused copies leave neither shelf rows nor copied book folders behind.
        assertEquals(listOf("at"), dao.shelfSnapshot().map { it.source })
        // Even the position refusal, met after copying, leaves the library's root folder empty.
        assertEquals(0, app.personal.root.listFiles()!!.size)
        // A copy without the book's files skips that book together with its bookmark.
        assertTrue(backup.restore(zip(files.filterKeys { it == "manifest.json" })).startsWith("Восстановлено книг: 0, закладок: 0. Без файлов пропущено: 1."))
        // The full copy brings back 1 book and 1 bookmark.
        assertEquals("Восстановлено книг: 1, закладок: 1.", backup.restore(Uri.fromFile(out)))
        val restored = dao.shelfSnapshot().single { it.source == "local" }
        assertEquals(book.uuid, restored.uuid)
        // The uuid is kept, but a new routeId is issued below the removed one, since used ids are
        // not handed out again.
        assertTrue(restored.routeId < book.routeId)
        assertEquals(listOf("Заметка"), dao.bookmarks(book.uuid).map { it.note })
        // The place moves to the new routeId with its 0.5 fraction, and the exported font size of
        // 24 returns to preferences.
        assertEquals(0.5, dao.position(0, restored.routeId, "read")!!.fraction, 0.0)
        assertEquals(24f, app.preferences.flow.first().fontSize)
        // Restoring again finds the book by its hash and adds nothing.
        assertEquals("Восстановлено книг: 0, закладок: 1.", backup.restore(Uri.fromFile(out)))
        assertEquals(1, dao.shelfSnapshot().count { it.source == "local" })
    }
}
