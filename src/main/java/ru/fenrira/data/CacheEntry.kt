/*
 * Holds one user's string value under a key, stamped with its update time.
 */
package ru.fenrira.data

data class CacheEntry(
    val user: Int,
    val key: String,
    val value: String,
    val updated: Long = System.currentTimeMillis(),
)
