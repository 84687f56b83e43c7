/*
 * Bundles a work with its current chapter, chapter list and text blocks; nextWork and
 * nextWorkError are nullable and default to null.
 */
package ru.fenrira.domain

data class ReaderContent(
    val work: Work,
    val chapter: Chapter,
    val chapters: List<Chapter>,
    val blocks: List<TextBlock>,
    val nextWork: Work? = null,
    val nextWorkError: String? = null,
)
