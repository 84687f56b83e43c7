/*
 * True when the state is ready or has any non-null message.
 */
package ru.fenrira.speech

internal class SpeechReadyCheck {
    suspend operator fun invoke(state: SpeechState) = state.ready || state.message != null
}
