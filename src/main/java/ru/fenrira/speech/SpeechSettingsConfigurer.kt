/*
 * Hands the given reader settings to the controller's configure call unchanged.
 */
package ru.fenrira.speech

import ru.fenrira.data.ReaderSettings

internal class SpeechSettingsConfigurer(
    private val controller: AndroidSpeechController,
) {
    suspend operator fun invoke(settings: ReaderSettings) {
        controller.configure(settings)
    }
}
