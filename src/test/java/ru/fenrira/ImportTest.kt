/*
 * Imports books the way another app hands them over. SharedFiles reports each file's name and
 * size, and share() registers the file's bytes with the content resolver. share() then delivers a
 * SEND, SEND_MULTIPLE or VIEW intent to the running MainActivity, and the import dialog is
 * confirmed by its button label. zip, fb2 and epub build small book files in memory. The test
 * covers a batch of three formats, a duplicate, a TXT whose encoding is picked before import, and
 * a stop midway that keeps the earlier books.
 */
package ru.fenrira

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The sending app's files (content://shared.files/<name>): the name and size a picker or share sheet reports. */
class SharedFiles : ContentProvider() {
    /**
     * Returns one row per query: every requested column gets the file name from the URI's last
     * segment, except SIZE, which gets the byte count share() stored; a projection is required.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(projection!!.map { if (it == OpenableColumns.SIZE) sizes[uri.lastPathSegment] else uri.lastPathSegment }) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    /**
     * Shared by every provider instance and kept across calls, keyed by file name.
     */
    companion object { val sizes = mutableMapOf<String, Int>() }
}

/** Another app shares [files] with MainActivity (SEND, SEND_MULTIPLE or VIEW) as the host delivers it to the running activity. */
fun AppTest.share(action: String, vararg files: Pair<String, ByteArray>, stream: (ByteArray) -> InputStream = ::ByteArrayInputStream) {
    Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files")
    // Each file gets its own URI, and its supplier calls [stream] for each open, so the file can
    // be read more than once.
    val uris = files.map { (name, bytes) ->
        SharedFiles.sizes[name] = bytes.size
        Uri.parse("content://shared.files/$name").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { stream(bytes) } }
    }
    // VIEW and SEND carry one URI, and single() fails on any other count; every other action gets
    // the whole list as EXTRA_STREAM.
    val intent = Intent(action).apply { when (action) {
        Intent.ACTION_VIEW -> data = uris.single()
        Intent.ACTION_SEND -> putExtra(Intent.EXTRA_STREAM, uris.single())
        else -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    } }
    val started = rule.activity.intent
    // Delivers the intent like onNewIntent to the live activity, not as a new launch.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
    // ActivityScenario knows its activity by the intent that started it: given back once the app has read the new one.
    rule.activity.intent = started
    rule.waitForIdle()
}

/** Taps the button labelled exactly [label] (the last one: dialogs come after the screen). */
fun AppTest.exact(label: String) {
    // hasText matches the whole label here, unlike tap(), which matches substrings.
    waitFor { rule.onAllNodes(hasText(label).and(hasClickAction())).fetchSemanticsNodes().isNotEmpty() }
    rule.onAllNodes(hasText(label).and(hasClickAction())).onLast().performClick(); rule.waitForIdle()
}

/** Opens the card of the library's book [title]. */
fun AppTest.book(title: String) {
    waitFor { state.library.any { it.title == title } }
    // Scrolls the first scrollable container to the title, so tap() finds a book lying off screen.
    rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title)); tap(title)
}

/** Adds one shared book and opens its card. */
fun AppTest.addBook(name: String, bytes: ByteArray, title: String) { share(Intent.ACTION_SEND, name to bytes); exact("Добавить"); book(title) }

/**
 * use closes the ZipOutputStream before toByteArray, so the archive's closing directory is
 * written; entries keep their given order.
 */
fun zip(vararg entries: Pair<String, String>, charset: Charset = Charsets.UTF_8): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray(charset)) } }
}.toByteArray()

/**
 * Two body sections by Иван Петров; the local book card expects 2 chapters from it.
 */
fun fb2(title: String) = """<?xml version="1.0" encoding="utf-8"?><FictionBook><description><title-info><author><first-name>Иван</first-name>
<last-name>Петров</last-name></author><book-title>$title</book-title></title-info></description><body><section><title><p>Начало</p></title>
<p>Текст книги «$title».</p></section><section><p>Конец.</p></section></body></FictionBook>"""

/** A tiny EPUB "Маяк", one spine item per page (its body's html). */
fun epub(vararg pages: String) = zip("mimetype" to "application/epub+zip",
    "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="b.opf"/></rootfiles></container>""",
    "b.opf" to "<package><metadata><title>Маяк</title><creator>Смотритель</creator></metadata><manifest>" +
        pages.indices.joinToString("") { """<item id="p$it" href="p$it.xhtml" media-type="application/xhtml+xml"/>""" } +
        "</manifest><spine>" + pages.indices.joinToString("") { """<itemref idref="p$it"/>""" } + "</spine></package>",
    *pages.mapIndexed { i, body -> "p$i.xhtml" to "<html><body>$body</body></html>" }.toTypedArray())

class ImportTest : AppTest() {
    // Lists local books as title:format, sorted so the import order does not matter.
    private fun imported() = state.library.filter { it.source == "local" }.map { "${it.title}:${it.format}" }.sorted()

    @Test fun sharedFilesAreImported() {
        share(Intent.ACTION_SEND_MULTIPLE, "a.fb2" to fb2("Сказка").toByteArray(), "b.fb2.zip" to zip("b.fb2" to fb2("Быль")),
            "c.epub" to epub("<h1>Пролог</h1><p>Свет маяка.</p>"))
        waitFor { shown("Добавить книги: 3?") && shown("a.fb2") && shown("Исходные файлы:") }
        exact("Добавить")
        waitFor { shown("Добавлено: 3. Уже на полке: 0. Ошибок: 0.") && imported().size == 3 }
        // Titles come from the files' contents, not their names: b.fb2.zip yields Быль, and c.epub
        // yields the OPF title Маяк.
        assertEquals(listOf("Быль:FB2", "Маяк:EPUB", "Сказка:FB2"), imported())
        // The same file again, opened with VIEW, is a duplicate.
        share(Intent.ACTION_VIEW, "a.fb2" to fb2("Сказка").toByteArray())
        waitFor { shown("Добавить книгу?") }; exact("Добавить")
        waitFor { shown("Добавлено: 0. Уже на полке: 1. Ошибок: 0.") }
        // TXT: the encoding is chosen before the import and the preview follows it.
        share(Intent.ACTION_SEND, "Заметки.txt" to "Привет, мир".toByteArray(Charset.forName("windows-1251")))
        // Reading windows-1251 bytes as KOI8-R changes the letters, so the correct phrase must
        // vanish from the preview.
        tap("Кодировка TXT: Автоматически"); tap("KOI8-R")
        waitFor { shown("Кодировка TXT: KOI8-R") && !shown("Привет, мир") }
        tap("Кодировка TXT: KOI8-R"); tap("Windows-1251")
        waitFor { shown("Привет, мир") }; exact("Добавить")
        // The summary names the encoding chosen for the TXT.
        waitFor { shown("Добавлено: 1. Уже на полке: 0. Ошибок: 0. Кодировка: windows-1251") && "Заметки:TXT" in imported() }
        // A slow file is stopped; the books added before stay.
        share(Intent.ACTION_SEND, "slow.fb2" to fb2("Долгая").toByteArray()) { bytes -> object : InputStream() {
            var next = 0
            override fun read() = -1
            // Serves one byte per call after 20 ms, so a few hundred bytes last seconds and leave
            // time to stop the import.
            override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(20); if (next == bytes.size) return -1; b[off] = bytes[next++]; return 1 }
        } }
        exact("Добавить"); tap("Остановить импорт")
        waitFor { shown("Импорт остановлен. Добавленные книги сохранены.") }
        // Counts only after the import has ended, not while it winds down.
        waitFor { !state.importing }
        // Four: the first three plus the TXT; the duplicate added none and the stopped file was
        // not added.
        assertEquals(4, imported().size)
    }
}
