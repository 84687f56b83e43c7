package ru.fenrira.ui

private class SpeedChangeFunction(private val viewModel: ReaderViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) { viewModel.changeSpeechSpeed(value) }
}
