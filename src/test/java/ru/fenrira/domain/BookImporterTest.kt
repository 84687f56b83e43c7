/*
 * Drives BookImporter.parse on FB2, zipped FB2, TXT and EPUB files written to a TemporaryFolder.
 * It checks the ImportedBook that comes back: metadata, sections, table of contents, cover and
 * cleaned HTML. Refusals surface as IllegalArgumentException. The tests pin what must be refused:
 * entity declarations, archive entries leaving their folder, archives over entry or size limits,
 * wide or empty text, and EPUBs with encryption, fixed layout or outside paths.
 */
package ru.fenrira.domain

import java.io.File
import java.nio.charset.Charset
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BookImporterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call gets a new folder, so same-named files never clash.
     */
    private fun file(name: String, bytes: ByteArray) = File(tmp.newFolder(), name).apply { writeBytes(bytes) }
    private fun zip(name: String, entries: Map<String, String>) = file(name, ru.fenrira.zip(*entries.toList().toTypedArray()))
    /**
     * A null encoding leaves detection to the importer; into receives assets such as the cover.
     */
    private fun import(file: File, encoding: String? = null, into: File = tmp.newFolder()) =
        BookImporter.parse(file, file.name, into, encoding)
    private fun refused(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }
    private fun paragraphs(book: ImportedBook) = Jsoup.parse(book.sections.single().html).select("p").map { it.text() }

    /**
     * One FB2 with two authors, a cover, a series, a footnote body and an embedded binary, plus an
     * onclick, a script and a style element that must not survive as markup.
     */
    private fun fb2(encoding: String = "utf-8") = """<?xml version="1.0" encoding="$encoding"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info><author><first-name>Иван</first-name><last-name>Петров</last-name></author>
<author><nickname>Ник</nickname></author><book-title>Сказка</book-title>
<coverpage><image l:href="#c.png"/></coverpage><sequence name="Цикл" number="1"/></title-info></description>
<body><section id="s1"><title><p>Начало</p></title><p>Текст<a l:href="#n1" type="note">1</a></p><image l:href="#c.png"/></section>
<section><p onclick="steal()">Второй <style name="x">стих</style></p><script>steal()</script></section></body>
<body name="notes"><section id="n1"><p>Сноска</p></section></body>
<binary id="c.png" content-type="image/png">iVBORw0KGgo=</binary></FictionBook>"""

    @Test fun fb2GivesSectionsNotesImagesAndCover() {
        val into = tmp.newFolder()
        val book = import(file("book.fb2", fb2().toByteArray()), into = into)
        // Authors join as first and last name, or nickname alone, separated by commas.
        assertEquals(listOf("Сказка", "Иван Петров, Ник", "FB2", "Цикл"), listOf(book.title, book.authors, book.format, book.series))
        // The untitled second section gets a numbered title.
        assertEquals(listOf("Начало", "Раздел 2"), book.sections.map { it.title })
        // The binary element's content is written under into and referred to by an "asset:" path.
        assertEquals(8L, File(into, book.cover.removePrefix("asset:")).length())
        val first = Jsoup.parse(book.sections[0].html)
        // The section id moves to its heading, and the footnote text is copied into the section
        // that links to it.
        assertEquals("s1", first.selectFirst("h2")!!.id())
        assertEquals("#n1", first.selectFirst("p a")!!.attr("href"))
        assertEquals("Сноска", first.getElementById("n1")!!.text())
        assertEquals(book.cover, first.selectFirst("img")!!.attr("src"))
        assertFalse("onclick" in book.sections[1].html)
        assertFalse("script" in book.sections[1].html)
        assertEquals("Второй стих", TextProcessing.blocks(book.sections[1].html).first().text)
        // A DOCTYPE declaring an entity is refused outright.
        refused { import(file("bomb.fb2", """<?xml version="1.0"?><!DOCTYPE x [<!ENTITY a "aaaa">]><FictionBook>&a;</FictionBook>""".toByteArray())) }
    }

    @Test fun fb2ZipAndDeclaredEncodingAreRead() {
        assertEquals("Сказка", import(file("old.fb2", fb2("windows-1251").toByteArray(Charset.forName("windows-1251")))).title)
        // One FB2 in a subfolder of an archive is read; two FB2 files in one archive are refused.
        assertEquals("Сказка", import(zip("book.fb2.zip", mapOf("dir/book.fb2" to fb2()))).title)
        refused { import(zip("two.fb2.zip", mapOf("a.fb2" to fb2(), "b.fb2" to fb2()))) }
    }

    @Test fun archivesStayInsideTheirFolderAndLimits() {
        val into = tmp.newFolder()
        refused { import(zip("evil.fb2.zip", mapOf("../evil.fb2" to fb2())), into = into) }
        assertFalse(File(into, "evil.fb2").exists())
        // Absolute, drive-letter and backslash paths are refused; a plain relative path resolves
        // to its canonical file under into.
        for (path in listOf("/etc/passwd", "C:x", "a\\b")) refused { BookImporter.contained(into, path) }
        assertEquals(File(into, "a/b.txt").canonicalFile, BookImporter.contained(into, "a/b.txt"))
        refused { BookImporter.unzip(zip("three.zip", mapOf("a" to "1", "b" to "2", "c" to "3")), tmp.newFolder(), maxEntries = 2) }
        // 3 entries exceed a limit of 2, and 200 expanded bytes exceed a limit of 100.
        refused { BookImporter.unzip(zip("big.zip", mapOf("a" to "0".repeat(200))), tmp.newFolder(), maxExpanded = 100) }
    }

    @Test fun txtEncodingIsDetectedOrChosen() {
        val text = "Первая строка\r\nвторая строка\r\n\r\nВторой <b>абзац</b> & всё"
        val utf8 = import(file("Заметки.txt", text.toByteArray()))
        assertEquals(listOf("Заметки", "TXT"), listOf(utf8.title, utf8.format))
        // A single line break becomes a br inside the paragraph, a blank line starts a new one,
        // and angle brackets and ampersands stay text.
        assertEquals(listOf("Первая строка вторая строка", "Второй <b>абзац</b> & всё"), paragraphs(utf8))
        assertTrue("<br>" in utf8.sections.single().html)
        assertTrue("UTF-8" in utf8.warnings.single())
        val detected = import(file("old.txt", text.toByteArray(Charset.forName("windows-1251"))))
        assertEquals(paragraphs(utf8), paragraphs(detected))
        assertTrue("windows-1251" in detected.warnings.single())
        // The reader's choice wins over detection.
        assertNotEquals(paragraphs(utf8), paragraphs(import(file("chosen.txt", text.toByteArray()), "windows-1251")))
        // A byte order mark is not part of the text.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()
        assertEquals(paragraphs(utf8), paragraphs(import(file("bom.txt", bom))))
        // UTF-16 text and an empty file are refused, while an unknown extension fails with
        // IllegalStateException instead.
        refused { import(file("wide.txt", "Text".toByteArray(Charsets.UTF_16LE))) }
        refused { import(file("empty.txt", ByteArray(0))) }
        assertThrows(IllegalStateException::class.java) { import(file("book.pdf", byteArrayOf(1))) }
    }

    @Test fun longTxtIsSplitIntoPartsWithoutBreakingPairs() {
        // The surrogate pair follows 5999 letters in the last paragraph, and it must arrive whole
        // in the last part.
        val long = "a".repeat(5999) + "\uD83D\uDE00" + "b".repeat(100)
        val book = import(file("Том.txt", (List(45) { "x".repeat(1000) } + long).joinToString("\n\n").toByteArray()))
        assertEquals(listOf("Том", "Том · Часть 2"), book.sections.map { it.title })
        assertTrue("\uD83D\uDE00" in book.sections.last().html)
    }

    /**
     * Tests can vary the package's metadata, the first chapter's href and nav's properties; nav
     * sits in the spine with linear="no".
     */
    private fun opf(meta: String = "", chapter: String = "text/ch+1.xhtml", nav: String = "nav") = """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
<dc:title>Эпос</dc:title><dc:creator>Автор Один</dc:creator><dc:creator>Автор Два</dc:creator>$meta</metadata>
<manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="$nav"/>
<item id="c1" href="$chapter" media-type="application/xhtml+xml"/><item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
<item id="cover" href="images/cover.png" media-type="image/png" properties="cover-image"/></manifest>
<spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="nav" linear="no"/></spine></package>"""

    private fun epub(pkg: String = opf(), extra: Map<String, String> = emptyMap()) = zip("book.epub", mapOf(
        "mimetype" to "application/epub+zip",
        "META-INF/container.xml" to """<?xml version="1.0"?><container xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
            <rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
        "OEBPS/content.opf" to pkg,
        "OEBPS/nav.xhtml" to """<html><body><nav epub:type="toc"><ol><li><a href="text/ch+1.xhtml">Пролог</a></li>
            <li><a href="text/ch2.xhtml#part">Часть вторая</a></li></ol></nav></body></html>""",
        "OEBPS/text/ch+1.xhtml" to """<html><head><script>steal()</script></head><body><h1>Заголовок</h1>
            <p onclick="steal()">Текст<a href="ch2.xhtml#note1">1</a>, <a href="ch2.xhtml#part">дальше</a>,
            <a href="https://example.com/">сайт</a></p><img src="../images/cover.png"/><img src="../../../outside.png"/></body></html>""",
        "OEBPS/text/ch2.xhtml" to """<html><body><h2 id="part">Вторая</h2><p>Ещё</p>
            <aside epub:type="footnote" id="note1"><p>Сноска</p></aside></body></html>""",
        "OEBPS/images/cover.png" to "png",
    ) + extra)

    @Test fun epubFollowsSpineTocNotesAndLinks() {
        // outside.png sits exactly where "../../../outside.png" from the first chapter would land,
        // so an empty src shows the path was refused, not just missing.
        val into = tmp.newFolder().also { File(it, "outside.png").writeText("x") }
        val book = import(epub(), into = into)
        assertEquals(listOf("Эпос", "Автор Один, Автор Два", "EPUB", "asset:epub/OEBPS/images/cover.png"),
            listOf(book.title, book.authors, book.format, book.cover))
        // Section titles come from the nav list, and nav itself is not a section.
        assertEquals(listOf("Пролог", "Часть вторая"), book.sections.map { it.title })
        assertEquals(listOf("Часть вторая" to "part"), book.sections[1].toc)
        val first = Jsoup.parse(book.sections[0].html)
        val links = first.select("p a").map { it.attr("href") }
        // A link into another chapter is rewritten to the app's link for section 2 with #part
        // kept, the outside link stays, and the note link becomes a local fragment.
        assertEquals(listOf("fenrira://chapter/2#part", "https://example.com/"), links.drop(1))
        assertEquals("Сноска", first.getElementById(links[0].removePrefix("#"))!!.text())
        // The image inside the book points at the cover's asset path; the one outside gets an
        // empty src.
        assertEquals(listOf(book.cover, ""), first.select("img").map { it.attr("src") })
        assertTrue(first.select("script,[onclick]").isEmpty())
        // properties is a space-separated list (EPUB 3): "scripted nav" still names the table of contents.
        assertEquals("Пролог", import(epub(opf(nav = "scripted nav"))).sections[0].title)
    }

    @Test fun epubWithDrmFixedLayoutOrOutsidePathsIsRefused() {
        refused { import(epub(extra = mapOf("META-INF/encryption.xml" to "<encryption/>"))) }
        refused { import(epub(opf(meta = """<meta property="rendition:layout">pre-paginated</meta>"""))) }
        refused { import(epub(opf(chapter = "../../evil.xhtml"))) }
        refused { import(epub(opf(chapter = "/etc/passwd"))) }
    }
}
