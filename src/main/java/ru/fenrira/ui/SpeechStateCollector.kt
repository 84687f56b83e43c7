package ru.fenrira.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrira.speech.SpeechState

/**
 * Следит за озвучкой: если во время воспроизведения озвучка перешла к другой
 * паре (книга, глава), а ридер показывал предыдущую, ридер переключается
 * на озвучиваемое содержимое.
 *
 * Последняя озвученная пара хранится в [lastPlaying].
 */
internal class SpeechStateCollector(
    private val viewModel: ReaderViewModel,
) : FlowCollector<SpeechState> {
    private var lastPlaying: Pair<Int, Int>? = null

    override suspend fun emit(speech: SpeechState) {
        val reader = viewModel.state.value.reader
        val playing = speech.content?.let { it.work.id to it.chapter.id }
        if (speech.playing && playing != null) {
            // Acts only when the voiced pair changes during playback, so pauses and repeats of the
            // same pair do nothing.
            if (lastPlaying != playing) {
                // The reader follows only if it showed the previous pair; on the first pair
                // lastPlaying is null, so the reader stays put.
                if (reader != null && reader.work.id to reader.chapter.id == lastPlaying) {
                    viewModel.mutable.update {
                        it.copy(reader = speech.content, readBlock = 0, readerOpenId = it.readerOpenId + 1)
                    }
                }
                lastPlaying = playing
            }
        }
    }
}
