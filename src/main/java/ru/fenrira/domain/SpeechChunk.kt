/*
 * Locates text in its source: block is the block index, and start is the character offset inside
 * that block.
 */
package ru.fenrira.domain

data class SpeechChunk(
    val block: Int,
    val start: Int,
    val text: String,
)
