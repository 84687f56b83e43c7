/*
 * Gets the preference store for one book key from the application preferences.
 */
package ru.fenrira.ui

internal fun ReaderViewModel.bookPreferences(key: String) =
    app.preferences.forBook(key)
