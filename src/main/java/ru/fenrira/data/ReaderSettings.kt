/*
 * Holds the reader's speech, layout, theme, filter and scrolling preferences, each defaulting to
 * the value SettingsCodec.decode falls back to.
 */
package ru.fenrira.data

data class ReaderSettings(
    val engine: String = "",
    val voice: String = "",
    val speed: Float = 1.0f,
    val pitch: Float = 1.0f,
    val autoNext: Boolean = true,
    val fontSize: Float = 20.0f,
    val lineHeight: Float = 1.5f,
    val margins: Float = 20.0f,
    val theme: String = "system",
    val filter: String = "Все",
    val autoScroll: Boolean = false,
)
