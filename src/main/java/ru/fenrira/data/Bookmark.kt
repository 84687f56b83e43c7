/*
 * Holds one note-bearing bookmark placed at a chapter and block of a book.
 */
package ru.fenrira.data

/**
 * When no created value is passed, it takes the current system time in milliseconds.
 */
data class Bookmark(
    val uuid: String,
    val bookUuid: String,
    val chapter: Int,
    val block: Int,
    val revision: String,
    val anchors: String,
    val note: String,
    val created: Long = System.currentTimeMillis(),
)
