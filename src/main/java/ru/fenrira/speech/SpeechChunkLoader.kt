/*
 * Splits chapter block texts into speech chunks within the TTS input length limit.
 */
package ru.fenrira.speech

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CoroutineScope
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.SpeechText

internal class SpeechChunkLoader(
    private val content: ReaderContent,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        SpeechText.split(
            blocks = content.blocks.map { if (it.kind == "note") "" else it.text },
            maxLength = TextToSpeech.getMaxSpeechInputLength(),
        )
}
