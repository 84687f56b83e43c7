package ru.fenrira.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrira.ReaderApp
import ru.fenrira.data.GatewayDouble.Companion.thrown

@RunWith(RobolectricTestRunner::class)
class PersonalLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<ReaderApp>()
    private val library get() = app.personal

    private fun txt(name: String, text: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test fun localBooksGetUnusedNegativeIdsAndDuplicatesAreRecognised() = runBlocking {
        assertEquals(-1, library.import(txt("Первая.txt", "Текст первой книги.")).id)
        assertEquals(-2, library.import(txt("Вторая.txt", "Текст второй книги.")).id)
        // The same bytes under another name are the book already on the shelf; its fresh copy is dropped.
        assertEquals(ImportResult(-1, "Первая", true), library.import(txt("Копия.txt", "Текст первой книги.")))
        assertEquals(2, library.root.listFiles()!!.size)
        // An id handed out once is not handed out again, even after its book was removed.
        library.removeLocal(-2)
        assertEquals(-3, library.import(txt("Третья.txt", "Текст третьей книги.")).id)
        // A TXT re-imported with an encoding chosen by hand is a separate book.
        val recoded = library.import(txt("Первая.txt", "Текст первой книги."), "windows-1251")
        assertEquals(-4 to false, recoded.id to recoded.duplicate)
        assertEquals(listOf(-4, -3, -1), library.dao.shelfSnapshot().map { it.routeId }.sorted())
        // A book's folder is named only by the canonical form of its uuid.
        assertTrue(thrown { library.directory(UUID.randomUUID().toString().uppercase()) } is IllegalArgumentException)
    }
}
