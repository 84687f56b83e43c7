/*
 * Describes one library shelf entry tied to an owner account.
 */
package ru.fenrira.data

/**
 * The added timestamp defaults to the creation time in milliseconds, and collections defaults to
 * an empty JSON array.
 */
data class ShelfBook(
    val uuid: String,
    val owner: Int,
    val routeId: Int,
    val source: String,
    val title: String,
    val authors: String,
    val format: String = "",
    val hash: String = "",
    val added: Long = System.currentTimeMillis(),
    val state: String = "Saved",
    val hidden: Boolean = false,
    val metadata: String = "",
    /** Collection names as a JSON array. */
    val collections: String = "[]",
)
