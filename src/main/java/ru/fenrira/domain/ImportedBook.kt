/*
 * Result of a book import: title, authors, format and an ordered list of sections, with cover and
 * series defaulting to empty strings and warnings to an empty list.
 */
package ru.fenrira.domain

data class ImportedBook(
    val title: String,
    val authors: String,
    val format: String,
    val sections: List<ImportedSection>,
    val cover: String = "",
    val series: String = "",
    val warnings: List<String> = emptyList(),
)
