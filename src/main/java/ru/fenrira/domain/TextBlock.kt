package ru.fenrira.domain

/**
 * Only id and text are required; kind defaults to "p".
 */
data class TextBlock(
    val id: String,
    val text: String,
    val kind: String = "p",
    /** Inline markup for the block; empty by default. */
    val html: String = "",
    /** Optional image reference for the block. */
    val image: String? = null,
)
