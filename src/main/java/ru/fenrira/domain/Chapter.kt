package ru.fenrira.domain

/**
 * revision changes whenever the chapter's text changes; toc lists (title, anchor) pairs.
 */
data class Chapter(
    val id: Int,
    val workId: Int,
    val title: String,
    val order: Int,
    val draft: Boolean,
    val available: Boolean,
    val length: Int,
    val revision: String,
    val toc: List<Pair<String, String>> = emptyList(),
)
