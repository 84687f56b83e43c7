/*
 * Immutable snapshot of speech playback, holding content position, engine and voice lists,
 * readiness and a timer label.
 */
package ru.fenrira.speech

import ru.fenrira.domain.ReaderContent

data class SpeechState(
    val status: String = "Idle",
    val message: String? = null,
    val content: ReaderContent? = null,
    val block: Int = 0,
    val progress: Float = 0f,
    val engines: List<EngineOption> = listOf(EngineOption("builtin", "Встроенные")),
    val voices: List<VoiceOption> = emptyList(),
    val ready: Boolean = false,
    val timer: String = "Выключен",
) {
    /**
     * Case-sensitive match, so any other status string reads as not playing.
     */
    val playing: Boolean get() = status == "Playing"
}
