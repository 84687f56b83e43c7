package ru.fenrira.ui

import kotlinx.coroutines.flow.first

/**
 * Сохраняет скорость озвучки: при пустом [uuid] — в общих настройках,
 * иначе — в настройках книги [uuid].
 */
internal class SpeechSpeedChange(
    private val uuid: String,
    private val viewModel: ReaderViewModel,
    private val value: Float,
) {
    suspend operator fun invoke() {
        // A whitespace-only uuid also counts as empty here.
        if (uuid.isBlank()) {
            viewModel.app.preferences.update(viewModel.settings.value.copy(speed = value))
        } else {
            // The book's current settings are read once, and only the speed is changed.
            val settings = viewModel.app.preferences.forBook(uuid).first()
            viewModel.app.preferences.updateBook(uuid, settings.copy(speed = value))
        }
    }
}
