/*
 * Checks that AuthorCatalog.parse reads one author's works page into the work ids of its book rows
 * and the numbers of further pages of that same author's list. Markup it cannot read is reported
 * as a ReaderException with code "AuthorMarkupChanged".
 */
package ru.fenrira.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.fenrira.domain.ReaderException

class AuthorCatalogTest {
    private fun page(body: String) = """<html><body><div id="profile-work-search-results">$body</div></body></html>"""
    private fun row(href: String) = """<div class="book-row"><div class="book-title"><a href="$href">Книга</a></div></div>"""

    @Test fun parseKeepsWorkIdsAndThisAuthorsPagesOnly() {
        val parsed = AuthorCatalog.parse(page(
            row("/work/12") + row("/work/15?ref=list") + row("/work/12") + row("/post/3") +
                """<ul class="pagination"><li><a href="/u/Writer/works?view=list&page=2">2</a></li>
                <li><a href="https://author.today/u/writer/works?view=list&page=3">3</a></li>
                <li><a href="/u/other/works?view=list&page=4">4</a></li>
                <li><a href="https://example.com/u/writer/works?view=list&page=5">5</a></li>
                <li><a href="/u/writer/works?view=list&page=0">0</a></li></ul>
                <a rel="next" href="/u/writer/works?page=6">next</a>"""
        ), "writer")
        // Ids keep first-seen order, without repeats or query strings. Pages 2 (name in another
        // case), 3 (full address) and 6 (rel=next) stay; another author, another host and page 0
        // are dropped.
        assertEquals(AuthorPage(listOf(12, 15), setOf(2, 3, 6)), parsed)
        assertEquals(AuthorPage(emptyList(), emptySet()), AuthorCatalog.parse(page(""), "writer"))
    }

    @Test fun changedMarkupIsReported() {
        // A missing result list, or rows yielding no work id, counts as changed markup.
        for (html in listOf("<html><body><p>Нет списка</p></body></html>", page(row("https://author.today/book/12")))) {
            val error = assertThrows(ReaderException::class.java) { AuthorCatalog.parse(html, "writer") }
            assertEquals("AuthorMarkupChanged", error.code)
        }
    }
}
