/*
 * Immutable value pairing a chapter id with its text and a key string.
 */
package ru.fenrira.domain

data class ChapterPayload(
    val id: Int,
    val text: String,
    val key: String,
)
