package ru.fenrira.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Stored settings are tied to this file name, so renaming it loses them.
 */
internal val Context.readerSettings: DataStore<Preferences> by preferencesDataStore(name = "reader-settings")
