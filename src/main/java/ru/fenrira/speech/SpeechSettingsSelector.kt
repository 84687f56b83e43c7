package ru.fenrira.speech

import ru.fenrira.data.ReaderSettings

internal class SpeechSettingsSelector {
    /**
     * An entry stored under the book's uuid wins; otherwise the given settings apply.
     */
    suspend operator fun invoke(
        settings: ReaderSettings,
        stored: Map<String, ReaderSettings>,
        bookUuid: String,
    ) = stored[bookUuid] ?: settings
}
