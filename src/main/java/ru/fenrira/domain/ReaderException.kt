/*
 * Exception carrying a string code and an optional retryAfter value; its message is also passed up
 * to Exception.
 */
package ru.fenrira.domain

class ReaderException(
    val code: String,
    override val message: String,
    val retryAfter: Long? = null,
) : Exception(message)
