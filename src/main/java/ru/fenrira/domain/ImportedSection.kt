/*
 * One imported section holding a title and HTML, plus string-pair table-of-contents entries that
 * default to an empty list.
 */
package ru.fenrira.domain

data class ImportedSection(
    val title: String,
    val html: String,
    val toc: List<Pair<String, String>> = emptyList(),
)
