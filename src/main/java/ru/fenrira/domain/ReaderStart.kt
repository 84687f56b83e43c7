/*
 * Starting state for the reader: a nullable chapter id, progress value, chapter list and an
 * enableTts flag that may be null.
 */
package ru.fenrira.domain

data class ReaderStart(
    val chapterId: Int?,
    val progress: Double,
    val chapters: List<Chapter>,
    val enableTts: Boolean?,
)
