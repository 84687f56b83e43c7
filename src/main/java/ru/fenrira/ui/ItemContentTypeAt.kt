/*
 * Turns a per-bookmark content-type function into a lookup by position in items.
 */
package ru.fenrira.ui

import ru.fenrira.data.Bookmark

class ItemContentTypeAt(
    private val contentType: (Bookmark) -> Any?,
    private val items: List<Bookmark>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
