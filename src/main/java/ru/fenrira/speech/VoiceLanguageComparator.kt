/*
 * Orders voices by language alone: false sorts before true, so Russian locales come first and all
 * others tie.
 */
package ru.fenrira.speech

import android.speech.tts.Voice

// Сначала голоса на русском языке.
internal class VoiceLanguageComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice) =
        compareValues(
            a.locale.language != "ru",
            b.locale.language != "ru",
        )
}
