package ru.fenrira.domain

/**
 * userName names the author's public page; it may be empty.
 */
data class Author(
    val id: Int,
    val name: String,
    val userName: String = "",
)
