/*
 * Zero-argument callback that hands the book-settings reset off to the view model.
 */
package ru.fenrira.ui

class AudioResetBookSettingsAction(
    private val viewModel: ReaderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetBookSettings()
    }
}
