/*
 * Sleep timer: suspends for the given minutes, then pauses playback and sets a fixed state
 * message.
 */
package ru.fenrira.speech

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun AndroidSpeechController.disableAfter(minutes: Int) {
    delay(minutes * 60_000L)
    pause()
    mutable.update {
        it.copy(message = "Выключен")
    }
}
