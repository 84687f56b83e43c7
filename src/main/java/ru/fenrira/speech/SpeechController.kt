/*
 * Contract for reader speech playback: it exposes observable state, takes settings and content
 * through suspend calls, and accepts transport, seek, timer and voice preview commands.
 */
package ru.fenrira.speech

import kotlinx.coroutines.flow.StateFlow
import ru.fenrira.data.ReaderSettings
import ru.fenrira.domain.ReaderContent

interface SpeechController {
    val state: StateFlow<SpeechState>
    suspend fun configure(settings: ReaderSettings)
    suspend fun load(content: ReaderContent, startBlock: Int? = null)
    fun play()
    fun pause()
    fun stop()
    fun move(delta: Int)
    fun seek(fraction: Float)
    fun timer(value: String)
    fun previewVoice()
    fun clear()
}
