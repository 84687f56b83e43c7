/*
 * Locates one search match by chapter and block, with a text excerpt.
 */
package ru.fenrira.data

data class SearchHit(
    val chapter: Int,
    val chapterTitle: String,
    val block: Int,
    val excerpt: String,
)
