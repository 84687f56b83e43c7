/*
 * Searches a book's chapters for a query of at least two characters. Ids of zero or more are read
 * through the store, and only the chapters it has cached are searched. Negative ids are local
 * books, and all their chapters are searched. It returns at most 200 hits with a status message.
 */
package ru.fenrira.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.TextProcessing

internal suspend fun PersonalLibrary.searchChapters(
    scope: CoroutineScope,
    store: ReaderStore,
    query: String,
    id: Int,
): Pair<List<SearchHit>, String> {
    // The query is trimmed before the length check; a shorter one throws IllegalArgumentException.
    require(query.trim().length >= 2) { "Введите хотя бы два символа" }
    val chapters = if (id >= 0) store.chapters(id) else chapters(id)
    val cached = if (id >= 0) store.cachedChapters(id) else chapters.map(Chapter::id).toSet()
    val hits = chapters.filter { it.id in cached }.flatMap { chapter ->
        scope.ensureActive()
        (if (id >= 0) TextProcessing.blocks(store.html(id, chapter)) else blocks(id, chapter.id))
            .mapIndexedNotNull { index, block ->
                val found = block.text.indexOf(query.trim(), ignoreCase = true)
                // Matching ignores case, and note blocks are never reported.
                if (found < 0 || block.kind == "note") return@mapIndexedNotNull null
                SearchHit(
                    chapter.id,
                    chapter.title,
                    index,
                    block.text.substring((found - 50).coerceAtLeast(0), (found + query.length + 100).coerceAtMost(block.text.length)),
                )
            }
    }
    // Every hit is collected first and then cut to 200; the message reports how many of the book's
    // chapters were checked.
    return hits.take(200) to "Проверено ${cached.size} из ${chapters.size} разделов. " +
        if (hits.size >= 200) "Показаны первые 200 результатов." else "Найдено: ${hits.size}."
}
