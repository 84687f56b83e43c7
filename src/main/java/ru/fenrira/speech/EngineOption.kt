/*
 * Pairs a speech engine's package name with its display label.
 */
package ru.fenrira.speech

data class EngineOption(
    val packageName: String,
    val label: String,
)
