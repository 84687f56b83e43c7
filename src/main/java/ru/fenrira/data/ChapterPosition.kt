/*
 * Holds a string value of a given kind for one user, work and chapter.
 */
package ru.fenrira.data

data class ChapterPosition(
    val user: Int,
    val work: Int,
    val chapter: Int,
    val kind: String,
    val value: String,
)
