/*
 * Pairs a token with the userId it belongs to, plus an optional expires field.
 */
package ru.fenrira.domain

data class Session(
    val token: String,
    val userId: Int,
    val expires: String = "",
)
