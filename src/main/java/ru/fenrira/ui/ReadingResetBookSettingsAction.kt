/*
 * Zero-argument callback that resets book settings through the view model, like the audio action.
 */
package ru.fenrira.ui

class ReadingResetBookSettingsAction(
    private val viewModel: ReaderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetBookSettings()
    }
}
