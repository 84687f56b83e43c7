/*
 * Reports an import's resulting id and title, whether it was a duplicate, and any warning text.
 */
package ru.fenrira.data

data class ImportResult(
    val id: Int,
    val title: String,
    val duplicate: Boolean,
    val warning: String = "",
)
