package ru.fenrira.ui

private fun ReaderViewModel.bookPreferences(key: String) =
    app.preferences.forBook(key)
