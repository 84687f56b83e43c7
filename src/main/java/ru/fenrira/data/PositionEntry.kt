/*
 * One saved reading or speech position for a user, work and kind, including a dirty flag.
 */
package ru.fenrira.data

data class PositionEntry(
    val user: Int,
    val work: Int,
    val kind: String,
    val chapter: Int,
    val block: Int,
    val fraction: Double,
    val updated: Long,
    val revision: String,
    val dirty: Boolean = true,
    val speechChunk: Int = 0,
    val speechOffset: Int = 0,
    val anchors: String = "",
)
