/*
 * Uses the primary order, falling back to voice name only when it returns zero.
 */
package ru.fenrira.speech

import android.speech.tts.Voice

internal class VoiceNameTiebreaker(
    private val primary: Comparator<Voice>,
) : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice) =
        primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
