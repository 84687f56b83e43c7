/*
 * Forwards each float speed value to the view model's speech speed change.
 */
package ru.fenrira.ui

internal class SpeedChangeFunction(private val viewModel: ReaderViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) { viewModel.changeSpeechSpeed(value) }
}
