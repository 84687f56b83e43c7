/*
 * Turns a per-bookmark key function into a lookup by position in items.
 */
package ru.fenrira.ui

import ru.fenrira.data.Bookmark

class ItemKeyAt(
    private val key: (Bookmark) -> Any,
    private val items: List<Bookmark>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
