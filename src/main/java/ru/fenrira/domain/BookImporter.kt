/*
 * Turns an uploaded book file into an ImportedBook, choosing a reader by the extension of the
 * given name. FB2 is parsed as XML, a ZIP must hold exactly one FB2, TXT is decoded and wrapped
 * into paragraphs, and EPUB is read through its container, package document, spine and table of
 * contents. Archives are extracted by unzip, which routes every entry through contained so nothing
 * is written outside the target folder, with limits on entry count and expanded bytes. FB2 and TXT
 * HTML pass through split, which cuts long text into titled parts. Images become asset: paths
 * relative to the caller's directory, which receives fixed archive, epub and images subfolders.
 */
package ru.fenrira.domain

import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Base64
import java.util.zip.ZipInputStream

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.parser.Parser

object BookImporter {
    /**
     * Upper bound on input size, 64 MiB; parse also rejects zero-length input, which includes a
     * missing file since File.length returns 0 for it.
     */
    const val MAX_FILE = 64 * 1024 * 1024L
    /**
     * Default cap on the total decompressed bytes unzip writes across all entries, three times
     * MAX_FILE.
     */
    const val MAX_EXPANDED = 192 * 1024 * 1024L
    /**
     * Default cap on archive entries, with directory entries counted too.
     */
    private const val MAX_ENTRIES = 5000

    /**
     * Dispatches on the lowercased text after the last dot of name, not on file content; a name
     * without a dot gives an empty extension and reaches the error branch. encoding is consulted
     * only for TXT.
     */
    fun parse(file: File, name: String, directory: File, encoding: String? = null): ImportedBook {
        val size = file.length()
        require(size in 1..MAX_FILE) { "Пустой файл или размер больше 64 МБ" }
        return when (name.substringAfterLast('.', "").lowercase()) {
            "fb2" -> parseFb2(file.readBytes(), name, directory)
            "txt" -> parseText(file, name, encoding)
            "zip" -> {
                // The walk below searches the whole extracted tree, nested folders included.
                val extracted = File(directory, "archive").also { unzip(file, it) }
                val books = extracted.walkTopDown().filter { it.isFile && it.extension.equals("fb2", true) }.toList()
                // Zero or several files with a case-insensitive .fb2 extension are rejected; any
                // other files in the archive are ignored.
                require(books.size == 1) { "Архив должен содержать одну книгу FB2" }
                parseFb2(books.single().readBytes(), name, directory)
            }
            "epub" -> parseEpub(file, directory)
            else -> error("Поддерживаются FB2, FB2.ZIP, TXT и EPUB")
        }
    }

    /**
     * Streams entries one at a time. The byte limit counts decompressed bytes actually read, not
     * sizes declared in entry headers, so an understated header cannot get past it. Exceeding
     * either limit throws IllegalArgumentException and leaves files already written in place.
     */
    fun unzip(
        file: File,
        directory: File,
        maxExpanded: Long = MAX_EXPANDED,
        maxEntries: Int = MAX_ENTRIES,
    ) {
        directory.mkdirs()
        ZipInputStream(file.inputStream().buffered()).use { zip ->
            var written = 0L
            var count = 0
            while (true) {
                val entry = zip.nextEntry ?: break
                // Directory entries count toward maxEntries as well.
                count++
                require(count <= maxEntries) { "Слишком много файлов в архиве" }
                val output = contained(directory, entry.name)
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    // contained only returns paths strictly below directory, so a parent always
                    // exists and the !! cannot fail.
                    output.parentFile!!.mkdirs()
                    output.outputStream().buffered().use { out ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // A negative result marks the end of the current entry, not of the
                            // archive.
                            val read = zip.read(buffer)
                            if (read < 0) break
                            written += read
                            // Checked before writing, so a read that pushes the running total past
                            // maxExpanded never reaches disk; with a 1000-byte limit, a 1500-byte
                            // entry read in one chunk throws and writes nothing.
                            require(written <= maxExpanded) { "Превышен допустимый размер распакованного архива" }
                            out.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Refuses backslashes, leading slashes and any colon (drive letters, URI schemes), then
     * canonicalises root/path and demands it lie strictly below the canonical root, rejecting ../
     * escapes and symlinks that resolve outside. The root itself, e.g. path "." or "", also fails
     * because of the required trailing separator.
     */
    fun contained(root: File, path: String): File {
        require('\\' !in path && !path.startsWith('/') && ':' !in path) { "Недопустимый путь в архиве" }
        val result = File(root, path).canonicalFile
        require(result.path.startsWith(root.canonicalPath + File.separator)) { "Недопустимый путь в архиве" }
        return result
    }

    /**
     * A UTF-16 byte-order mark wins, then an encoding= value found in the first 1000 bytes, else
     * UTF-8. The header is decoded as ISO-8859-1 so each byte maps to one char and the ASCII
     * declaration is found whatever the real encoding. An unknown declared name makes
     * Charset.forName throw.
     */
    private fun xml(bytes: ByteArray): Document {
        val header = String(bytes.take(1000).toByteArray(), Charsets.ISO_8859_1)
        val declared = Regex("""encoding=["']([^"']+)""", RegexOption.IGNORE_CASE)
            .find(header)?.groupValues?.get(1)
        val charset = when {
            bytes.size > 1 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte() -> Charsets.UTF_16LE
            bytes.size > 1 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte() -> Charsets.UTF_16BE
            declared != null -> Charset.forName(declared)
            else -> Charsets.UTF_8
        }
        // A UTF-8 byte-order mark decodes to U+FEFF and is trimmed here; it plays no part in
        // choosing the charset.
        val text = String(bytes, charset).trimStart('\uFEFF')
        // Documents declaring entities or an internal DTD subset are refused outright
        require(!text.contains("<!ENTITY", true) &&
            !Regex("""<!DOCTYPE[^>]*\[""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).containsMatchIn(text)) {
            "XML с объявлениями сущностей не поддерживается"
        }
        // Remaining DOCTYPE declarations, now known to carry no internal subset, are removed
        // before jsoup's XML parser runs; that parser keeps namespace prefixes in tag and
        // attribute names, which is why named and direct compare local names and hrefs are read as
        // l:href or xlink:href.
        return Jsoup.parse(text.replace(Regex("""<!DOCTYPE[^>]*>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), ""), "", Parser.xmlParser())
    }
    /**
     * Drops script-capable elements, then on every remaining element removes on* attributes and
     * attributes whose value, once whitespace and control characters are filtered out, starts with
     * a javascript: or vbscript: scheme, so a value such as "java script:" is caught as well.
     */
    private fun Element.stripActiveContent() {
        select("script,style,iframe,object,embed,form").remove()
        allElements.forEach { element ->
            element.attributes().asList()
                .filter { attribute ->
                    val value = attribute.value.filterNot { it.isWhitespace() || it.isISOControl() }
                    attribute.key.startsWith("on", true) ||
                        value.startsWith("javascript:", true) || value.startsWith("vbscript:", true)
                }
                .forEach { element.removeAttr(it.key) }
        }
    }
    /**
     * Matches by local name, ignoring any namespace prefix and case, among this element and all
     * its descendants.
     */
    private fun Element.named(name: String) = allElements.filter { it.tagName().substringAfter(':').equals(name, true) }
    /**
     * Same matching as named, but only among immediate child elements.
     */
    private fun Element.direct(name: String) = children().filter { it.tagName().substringAfter(':').equals(name, true) }

    /**
     * Groups the flattened leaf blocks into parts, starting a new part once the accumulated text
     * exceeds 40000 characters. The check runs before appending, so each part holds at least one
     * block and may overshoot by one block. The first part keeps title and later ones get a
     * numbered suffix: three parts give title, then parts 2 and 3. Empty HTML yields an empty
     * list.
     */
    private fun split(title: String, html: String): List<ImportedSection> {
        val body = Jsoup.parseBodyFragment(html).body()
        val result = mutableListOf<ImportedSection>()
        val current = StringBuilder()
        var size = 0
        body.children().flatMap { it.flattenSections() }.forEach { block ->
            if (size > 40_000) {
                val part = result.size + 1
                val partTitle = if (result.isEmpty()) title else "$title · Часть $part"
                result += ImportedSection(partTitle, current.toString())
                current.clear(); size = 0
            }
            // size counts visible text only, so markup does not push a part toward the limit.
            current.append(block.outerHtml()); size += block.text().length
        }
        if (current.isNotEmpty()) result += ImportedSection(
            if (result.isEmpty()) title else "$title · Часть ${result.size + 1}",
            current.toString(),
        )
        return result
    }
    /**
     * Replaces section, div and body wrappers by their leaf children recursively, so a wrapper's
     * id would vanish; it is moved onto the first leaf when that leaf has none, keeping anchor
     * targets resolvable. An empty wrapper disappears entirely.
     */
    private fun Element.flattenSections(): List<Element> =
        if (tagName() in setOf("section", "div", "body")) children().flatMap { it.flattenSections() }
            .also { parts ->
                if (id().isNotBlank() && parts.isNotEmpty() && parts.first().id().isBlank()) parts.first().attr("id", id())
            }
        else listOf(this)

    /**
     * Decodes the whole file, preferring a caller-given charset, then a UTF-16 byte-order mark,
     * then strict UTF-8, finally windows-1251. Blank-line-separated runs become paragraphs with
     * escaped text and <br> for single newlines, and split turns the result into sections.
     */
    private fun parseText(source: File, fileName: String, manualEncoding: String?): ImportedBook {
        val bytes = source.readBytes()
        // A fresh decoder reports malformed input by throwing instead of substituting, so
        // non-UTF-8 bytes give null here.
        val strictUtf8 = runCatching {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
        // An unknown manualEncoding name throws rather than falling back to detection.
        val encoding = manualEncoding?.let(Charset::forName) ?: when {
            bytes.size > 1 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte() -> Charsets.UTF_16LE
            bytes.size > 1 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte() -> Charsets.UTF_16BE
            strictUtf8 != null -> Charsets.UTF_8
            else -> Charset.forName("windows-1251")
        }
        val text = String(bytes, encoding).trimStart('\uFEFF')
            .replace("\r\n", "\n").replace('\r', '\n')
        // Blank text or a NUL character after decoding is rejected so the user can retry with
        // another encoding.
        require(text.isNotBlank() && '\u0000' !in text) { "Не удалось прочитать TXT. Выберите другую кодировку" }
        val title = fileName.substringBeforeLast('.').ifBlank { "Без названия" }
        // \s also matches newlines, so several blank or whitespace-only lines in a row act as one
        // separator.
        val html = Regex("""\n\s*\n""").split(text).joinToString("") { line ->
            buildList {
                var start = 0
                while (start < line.length) {
                    // Chunks never end between the halves of a surrogate pair
                    var end = minOf(start + 6000, line.length)
                    // A 6500-char line whose char at index 5999 is a high surrogate yields chunks
                    // of 5999 and 501 chars.
                    if (end < line.length && line[end - 1].isHighSurrogate()) end--
                    add("<p>" + Entities.escape(line.substring(start, end)).replace("\n", "<br>") + "</p>")
                    start = end
                }
            }.joinToString("")
        }
        // The charset actually used is reported in the trailing message list.
        return ImportedBook(
            title, "Неизвестный автор", "TXT", split(title, html), "", "",
            listOf("Кодировка: ${encoding.name()}. Разделы TXT созданы для удобства навигации."),
        )
    }

    /**
     * Requires a title-info element, takes the title (falling back to the file name) and authors,
     * writes embedded images, and turns each non-notes body into sections. All notes are appended
     * as asides to every section, so a note link resolves within whichever section it appears in.
     */
    private fun parseFb2(bytes: ByteArray, fileName: String, outputDir: File): ImportedBook {
        val document = xml(bytes)
        val description = document.named("title-info").firstOrNull()
            ?: error("В файле нет описания FB2")
        val title = description.named("book-title").firstOrNull()?.text().orEmpty()
            .ifBlank { fileName.substringBeforeLast('.') }
        // Only direct author children of title-info count; name parts join with spaces, then the
        // nickname is used if all are blank.
        val authors = description.direct("author").joinToString(", ") { item ->
            listOf("first-name", "middle-name", "last-name")
                .mapNotNull { name -> item.named(name).firstOrNull()?.text()?.takeIf(String::isNotBlank) }
                .joinToString(" ").ifBlank { item.named("nickname").firstOrNull()?.text().orEmpty() }
        }.ifBlank { "Неизвестный автор" }
        val images = linkedMapOf<String, String>()
        document.named("binary").forEach { binary ->
            val id = binary.id(); val type = binary.attr("content-type")
            // An empty content-type is accepted and gives a file name ending in a bare dot.
            if (type in setOf("image/jpeg", "image/png", "image/gif", "") && id.isNotBlank()) {
                // The file name comes from the hash of the id, so ids never appear in the path.
                val file = File(outputDir, "images/${TextProcessing.hash(id)}.${type.substringAfter('/')}")
                file.parentFile.mkdirs(); val decoded = Base64.getMimeDecoder().decode(binary.text())
                // The limit applies per image, after the whole Base64 text has been decoded.
                require(decoded.size <= 16 * 1024 * 1024) { "Слишком большая иллюстрация" }
                // Keys are raw binary ids; image elements and the cover lookup strip a leading #
                // before looking them up.
                file.writeBytes(decoded); images[id] = "asset:${file.relativeTo(outputDir).invariantSeparatorsPath}"
            }
        }
        // Works on a clone so the parsed document stays intact for later sections and notes; tags
        // are renamed by local name, and hrefs are taken from l:href, then xlink:href, then href.
        fun htmlOf(element: Element): String {
            val copy = element.clone()
            copy.allElements.toList().forEach { node ->
                when (node.tagName().substringAfter(':')) {
                    // A title's paragraphs become lines of its heading, so the heading's text is not repeated as paragraphs
                    "title" -> node.tagName("h2").select("p").forEach { it.tagName("div") }
                    "subtitle" -> node.tagName("h3")
                    "v" -> node.tagName("p")
                    "strikethrough" -> node.tagName("s")
                    "style" -> node.tagName("span")
                    "emphasis" -> node.tagName("em")
                    "empty-line" -> node.tagName("br")
                    "stanza", "poem", "cite", "epigraph" -> node.tagName("blockquote")
                    "a" -> node.attr("href", node.attr("l:href").ifBlank { node.attr("xlink:href") }.ifBlank { node.attr("href") })
                    "image" -> {
                        val source = node.attr("l:href").ifBlank { node.attr("xlink:href") }.ifBlank { node.attr("href") }
                        // An unknown or external image reference ends up with an empty src.
                        node.tagName("img").attr("src", images[source.removePrefix("#")].orEmpty()).attr("alt", "")
                    }
                }
            }
            // Stripping runs after renaming, so it covers the HTML tags produced by the
            // conversion.
            copy.stripActiveContent()
            return copy.outerHtml()
        }
        // Every section with an id inside a notes or comments body becomes an aside, at any depth.
        val notesHtml = document.named("body")
            .filter { it.attr("name") in setOf("notes", "comments") }
            .flatMap { it.named("section") }
            .filter { it.id().isNotBlank() }
            .joinToString("") { note -> Element("aside").attr("id", note.id()).html(htmlOf(note)).outerHtml() }
        // Each remaining body contributes its top-level sections, or itself when it has none;
        // numbering of untitled sections restarts per body.
        val sections = document.named("body")
            .filterNot { it.attr("name") in setOf("notes", "comments") }
            .flatMap { body ->
                val direct = body.direct("section").ifEmpty { listOf(body) }
                direct.flatMapIndexed { index, section ->
                    val name = section.direct("title").firstOrNull()?.text().orEmpty().ifBlank { "Раздел ${index + 1}" }
                    split(name, htmlOf(section)).map { it.copy(html = it.html + notesHtml) }
                }
            }
        require(sections.isNotEmpty()) { "В FB2 нет текста" }
        // Uses the first image inside coverpage; its href minus # is the binary id.
        val coverId = description.named("coverpage").firstOrNull()?.named("image")?.firstOrNull()
            ?.let { item -> item.attr("l:href").ifBlank { item.attr("xlink:href") }.ifBlank { item.attr("href") } }
            ?.removePrefix("#")
        val series = description.named("sequence").firstOrNull()?.attr("name").orEmpty()
        // A missing cover id finds nothing in images and becomes an empty string.
        return ImportedBook(title, authors, "FB2", sections, images[coverId].orEmpty(), series)
    }

    /**
     * Rejects encrypted and fixed-layout books, finds the package document through
     * META-INF/container.xml and reads linear spine items in order. The table of contents comes
     * from the EPUB 3 nav document, else the NCX. All footnotes are collected before any chapter
     * is built, so a link to a note in another spine file can still become an aside in the linking
     * chapter.
     */
    private fun parseEpub(source: File, outputDir: File): ImportedBook {
        val root = File(outputDir, "epub"); unzip(source, root)
        // Presence of encryption.xml alone is enough to reject, whatever it lists.
        require(!File(root, "META-INF/encryption.xml").exists()) { "EPUB с DRM не поддерживается" }
        val container = xml(contained(root, "META-INF/container.xml").readBytes())
        val opfPath = container.named("rootfile").firstOrNull()?.attr("full-path")
            ?: error("В EPUB нет package document")
        val opf = contained(root, opfPath)
        val packageDocument = xml(opf.readBytes())
        require(packageDocument.named("meta").none {
            it.attr("property") == "rendition:layout" && it.text() == "pre-paginated"
        }) { "EPUB с фиксированной вёрсткой пока не поддерживается" }
        val manifest = packageDocument.named("manifest").firstOrNull()?.direct("item")?.associateBy(Element::id)
            ?: error("В EPUB нет manifest")
        // A missing linear attribute counts as linear; only linear="no" items are skipped.
        val spine = packageDocument.named("spine").firstOrNull()?.direct("itemref")?.filter { it.attr("linear") != "no" }
            .orEmpty()
        require(spine.isNotEmpty()) { "В EPUB нет порядка чтения" }

        // Percent-decodes href relative to the containing file's folder; + is escaped first
        // because URLDecoder would otherwise turn it into a space, so a+b.xhtml stays a+b.xhtml.
        // The result must lie below the extracted root.
        fun resolve(containing: File, href: String): File {
            require(':' !in href && !href.startsWith('/')) { "Внешний ресурс EPUB не поддерживается" }
            val result = File(containing.parentFile, URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")).canonicalFile
            require(result.path.startsWith(root.canonicalPath + File.separator)) { "Недопустимая ссылка EPUB" }
            return result
        }

        val toc = mutableListOf<EpubTocEntry>()
        manifest.values.firstOrNull { "nav" in it.attr("properties").split(' ') }?.let { item ->
            val file = resolve(opf, item.attr("href"))
            val document = Jsoup.parse(file, "UTF-8")
            // Without a toc-marked nav, every link in the whole nav document is used.
            val nav = document.select("nav").firstOrNull { element ->
                element.attr("epub:type").split(' ').contains("toc") || element.attr("role") == "doc-toc"
            } ?: document
            nav.select("a[href]").forEach { entry ->
                toc.tocEntry(root, file, entry.attr("href"), entry.text())?.let(toc::add)
            }
        } ?: run {
            val ncxId = packageDocument.named("spine").firstOrNull()?.attr("toc")
            // Prefers the id named by the spine's toc attribute, then any item with the NCX media
            // type.
            val ncx = manifest[ncxId] ?: manifest.values.firstOrNull {
                it.attr("media-type") == "application/x-dtbncx+xml"
            }
            ncx?.let {
                val file = resolve(opf, it.attr("href"))
                xml(file.readBytes()).named("navPoint").forEach { navPoint ->
                    val content = navPoint.direct("content").firstOrNull() ?: return@forEach
                    val label = navPoint.direct("navLabel").firstOrNull()?.text().orEmpty()
                    toc.tocEntry(root, file, content.attr("src"), label)?.let(toc::add)
                }
            }
        }

        // Keyed by canonical path plus # plus element id, the same form link targets are built in
        // below.
        val footnotes = mutableMapOf<String, String>()
        val resources = spine.map { itemref ->
            val item = manifest[itemref.attr("idref")] ?: error("Раздел EPUB отсутствует в manifest")
            val file = resolve(opf, item.attr("href"))
            // Checked per spine file before jsoup parses it.
            require(file.length() <= 16 * 1024 * 1024) { "Слишком большой раздел EPUB" }
            val document = Jsoup.parse(file, "UTF-8")
            document.stripActiveContent()
            document.allElements.filter { it.id().isNotBlank() }.forEach { note ->
                if (note.attr("epub:type") in setOf("footnote", "endnote") || note.attr("role") == "doc-footnote") {
                    footnotes["${file.canonicalPath}#${note.id()}"] = note.outerHtml()
                }
            }
            // Pairs keep spine order; a pair's index plus one is the chapter number used in
            // chapter links.
            file to document
        }
        val sections = resources.mapIndexed { index, (file, document) ->
            val notes = StringBuilder()
            document.select("img").forEach { image ->
                val source = image.attr("src")
                // runCatching absorbs URLDecoder's exception on malformed percent sequences.
                val target = runCatching {
                    File(file.parentFile, URLDecoder.decode(source.replace("+", "%2B"), "UTF-8")).canonicalFile
                }.getOrNull()
                // Missing files and targets outside the root get an empty src; asset paths are
                // relative to outputDir, so they include the epub folder.
                image.attr("src", if (target != null && target.isFile &&
                    target.path.startsWith(root.canonicalPath + File.separator)
                ) "asset:${target.relativeTo(outputDir).invariantSeparatorsPath}" else "")
            }
            // Footnote links become inline asides, links to other spine items become chapter links
            document.select("a[href]").forEach { link ->
                val href = link.attr("href")
                // Links with a scheme and protocol-relative links are left as they are.
                if (':' in href || href.startsWith("//")) return@forEach
                val parts = href.split('#', limit = 2)
                val targetFile = if (parts[0].isBlank()) file else
                    File(file.parentFile, URLDecoder.decode(parts[0].replace("+", "%2B"), "UTF-8")).canonicalFile
                // A link without a fragment ends in a bare #, which matches no footnote because
                // only elements with non-blank ids were stored.
                val noteId = targetFile.canonicalPath + "#" + parts.getOrElse(1) { "" }
                footnotes[noteId]?.let { note ->
                    val id = "note-${TextProcessing.hash(noteId).take(16)}"
                    notes.append("<aside id=\"$id\">$note</aside>")
                    link.attr("href", "#$id")
                } ?: resources.indexOfFirst { it.first == targetFile }
                    .takeIf { it >= 0 }
                    ?.let { target -> link.attr("href", "fenrira://chapter/${target + 1}#${parts.getOrElse(1) { "" }}") }
                    ?: link.removeAttr("href")
            }
            // The first TOC entry pointing at this file supplies the title, then the first h1 to
            // h3, then the document title, then a numbered default.
            val tocTitle = toc
                .filter { it.path == file.canonicalPath }
                .firstOrNull()?.title
            val title = tocTitle ?: document.select("h1,h2,h3").firstOrNull()?.text()?.takeIf(String::isNotBlank)
                ?: document.title().ifBlank { "Раздел ${index + 1}" }
            // Entries with a fragment become in-chapter anchors, duplicates removed.
            val anchors = toc.filter { it.path == file.canonicalPath && it.fragment.isNotBlank() }
                .map { it.title to it.fragment }.distinct()
            ImportedSection(title, document.body().html() + notes.toString(), anchors)
        }
        val metadata = packageDocument.named("metadata").firstOrNull() ?: packageDocument
        // The EPUB 2 meta name="cover" manifest id is tried first, then an item with the EPUB 3
        // cover-image property.
        val coverResource = packageDocument.named("meta").firstOrNull { it.attr("name") == "cover" }
            ?.attr("content")?.let(manifest::get)
            ?: manifest.values.firstOrNull { "cover-image" in it.attr("properties").split(' ') }
        val cover = coverResource?.let { resolve(opf, it.attr("href")) }?.takeIf(File::isFile)
            ?.let { "asset:${it.relativeTo(outputDir).invariantSeparatorsPath}" }.orEmpty()
        val title = metadata.named("title").firstOrNull()?.text().orEmpty().ifBlank { source.nameWithoutExtension }
        val author = metadata.named("creator").joinToString(", ") { it.text() }.ifBlank { "Неизвестный автор" }
        return ImportedBook(title, author, "EPUB", sections, cover)
    }

    /**
     * Returns null for blank titles, hrefs containing a colon, or targets outside root. From nav
     * at OEBPS/nav.xhtml, text/ch1.xhtml#s2 gives the canonical OEBPS/text/ch1.xhtml with fragment
     * s2; a fragment-only href points at the containing file.
     */
    private fun MutableList<EpubTocEntry>.tocEntry(
        root: File,
        containing: File,
        href: String,
        title: String,
    ): EpubTocEntry? {
        if (':' in href || title.isBlank()) return null
        val parts = href.split('#', limit = 2)
        val target = if (parts[0].isBlank()) containing else File(
            containing.parentFile,
            URLDecoder.decode(parts[0].replace("+", "%2B"), "UTF-8"),
        ).canonicalFile
        if (!target.path.startsWith(root.canonicalPath + File.separator)) return null
        return EpubTocEntry(target.path, parts.getOrElse(1) { "" }, title)
    }
}
