/*
 * Collects the ids of an author's public works from the author.today listing, page by page.
 * publicCatalog fetches each page with OkHttp on the IO dispatcher and passes the HTML to parse,
 * which returns work ids and the page numbers found in links. Pages not yet visited go into a
 * sorted queue, so the lowest pending page is fetched next. The result is marked incomplete when
 * the 500-page cap is hit or a page fails after some ids were found.
 */
package ru.fenrira.data

import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import ru.fenrira.domain.ReaderException

class AuthorCatalog(private val client: OkHttpClient = OkHttpClient()) {
    suspend fun publicIds(username: String): List<Int> = publicCatalog(username).ids

    suspend fun publicCatalog(username: String): AuthorCatalogResult = withContext(Dispatchers.IO) {
        // Only letters, digits, underscore, dot and hyphen are allowed, since the name goes into
        // the URL path; any other name throws IllegalArgumentException.
        require(Regex("[a-zA-Z0-9_.-]+").matches(username))
        // The linked set keeps ids in first-seen order and drops ids repeated across pages.
        val visited = mutableSetOf<Int>(); val queue = sortedSetOf(1); val ids = linkedSetOf<Int>()
        var incomplete = false
        while (queue.isNotEmpty()) {
            // Takes the smallest pending page; a page reached through several links is fetched
            // once.
            val page = queue.first(); queue.remove(page); if (!visited.add(page)) continue
            // Past 500 pages the walk stops and the result counts as incomplete.
            if (visited.size > 500) { incomplete = true; break }
            try {
                // A failed HTTP status throws ReaderException; a missing body becomes an empty
                // string, which parse rejects because the results container is absent.
                val html = client.newCall(Request.Builder()
                    .url("https://author.today/u/$username/works?view=list&page=$page")
                    .header("User-Agent", "FenriRa/0.1").build())
                    .execute().use { r -> if (!r.isSuccessful) throw ReaderException("AuthorUnavailable", "Не удалось загрузить публичные книги автора"); r.body?.string().orEmpty() }
                val parsed = parse(html, username)
                ids += parsed.ids; queue += parsed.pages.filter { it !in visited }
            } catch (e: CancellationException) {
                // Rethrown so the broad catch below does not swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                // An error before any id is found propagates; after that the walk goes on with the
                // remaining queue.
                if (ids.isEmpty()) throw e; incomplete = true
            }
        }
        AuthorCatalogResult(ids.toList(), incomplete)
    }

    companion object {
        fun parse(html: String, username: String): AuthorPage {
            val doc = Jsoup.parse(html, "https://author.today")
            val root = doc.getElementById("profile-work-search-results") ?: throw ReaderException("AuthorMarkupChanged", "Страница автора изменилась. Откройте её на Author.Today.")
            // Accepts only links whose path, query removed, is exactly /work/<digits>, so
            // "/work/123?x=1" gives 123.
            val ids = root.select(".book-title a[href]").mapNotNull { Regex("^/work/(\\d+)$").matchEntire(it.attr("href").substringBefore('?'))?.groupValues?.get(1)?.toIntOrNull() }.distinct()
            // Reads the first page= value above zero from links to this author's works path,
            // matched case-insensitively; "/u/bob/works?view=list&page=3" gives 3. Malformed URLs
            // are dropped.
            val pages = root.select(".pagination a[href],a[rel=next]").mapNotNull { runCatching { val u = URI(it.absUrl("href")); if (u.host == "author.today" && u.path.equals("/u/$username/works", true)) u.rawQuery?.split('&')?.firstOrNull { x -> x.startsWith("page=") }?.substringAfter('=')?.toIntOrNull()?.takeIf { it > 0 } else null }.getOrNull() }.toSet()
            // Book rows with no readable ids mean the markup changed; a listing with no rows
            // returns an empty page instead.
            if (ids.isEmpty() && root.select(".book-row,.book-title").isNotEmpty()) throw ReaderException("AuthorMarkupChanged", "Не удалось распознать список книг автора")
            return AuthorPage(ids, pages)
        }
    }
}
