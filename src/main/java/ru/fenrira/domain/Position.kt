/*
 * Reading location: chapter id, block number, fraction, time value and revision string; as a data
 * class it compares by all five fields.
 */
package ru.fenrira.domain

data class Position(
    val chapterId: Int,
    val block: Int,
    val fraction: Double,
    val time: Long,
    val revision: String,
)
