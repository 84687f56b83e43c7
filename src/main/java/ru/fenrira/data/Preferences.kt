/*
 * Stores reader settings in one DataStore: global values as flat keys, and per-book overrides as a
 * single JSON string keyed by book uuid. forBook combines both flows, and a book with an override
 * gets the whole override instead of the global values. Each override write reads, changes and
 * writes back that JSON inside one DataStore edit.
 */
package ru.fenrira.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The preferencesDataStore delegate gives one DataStore instance per file name for the process.
 */
internal val Context.readerSettings: DataStore<Preferences> by preferencesDataStore(name = "reader-settings")

/** Global reader settings plus per-book overrides, the latter persisted as a
 *  JSON string in DataStore; [bookOverrides] tracks the map live. */
class Preferences(private val context: Context) {

    val bookOverrides: Flow<Map<String, ReaderSettings>> =
        context.readerSettings.data
            .map { prefs -> prefs[stringPreferencesKey("book-overrides")] ?: "{}" }
            .map { raw ->
                runCatching {
                    // runCatching covers the whole map, so invalid JSON or any entry that fails to
                    // decode leaves every override out.
                    val obj = JSONObject(raw)
                    obj.keys().asSequence().associateWith { k -> SettingsCodec.decode(obj.getJSONObject(k)) }
                }.getOrDefault(emptyMap())
            }

    /** The global settings, stored as flat keys in the same DataStore. */
    val flow: Flow<ReaderSettings> = context.readerSettings.data.map { prefs ->
        ReaderSettings(
            engine     = prefs[stringPreferencesKey("engine")] ?: "",
            voice      = prefs[stringPreferencesKey("voice")] ?: "",
            speed      = prefs[floatPreferencesKey("speed")] ?: 1.0f,
            pitch      = prefs[floatPreferencesKey("pitch")] ?: 1.0f,
            autoNext   = prefs[booleanPreferencesKey("autoNext")] ?: true,
            fontSize   = prefs[floatPreferencesKey("fontSize")] ?: 20f,
            lineHeight = prefs[floatPreferencesKey("lineHeight")] ?: 1.5f,
            margins    = prefs[floatPreferencesKey("margins")] ?: 20f,
            theme      = prefs[stringPreferencesKey("theme")] ?: "system",
            filter     = prefs[stringPreferencesKey("filter")] ?: "Все",
            autoScroll = prefs[booleanPreferencesKey("autoScroll")] ?: false,
        )
    }

    fun forBook(uuid: String): Flow<ReaderSettings> =
        combine(flow, bookOverrides) { global, map -> map[uuid] ?: global }

    suspend fun updateBook(uuid: String, s: ReaderSettings) {
        // A blank uuid throws IllegalArgumentException.
        require(uuid.isNotBlank())
        context.readerSettings.edit { prefs ->
            val key = stringPreferencesKey("book-overrides")
            // Reading and writing inside a single edit means concurrent updates for different
            // books don't lose each other's entries.
            val map = JSONObject(prefs[key] ?: "{}")
            map.put(uuid, SettingsCodec.encode(s))
            prefs[key] = map.toString()
        }
    }

    suspend fun resetBook(uuid: String) {
        context.readerSettings.edit { prefs ->
            val key = stringPreferencesKey("book-overrides")
            val map = JSONObject(prefs[key] ?: "{}")
            // Removing a uuid that has no entry changes nothing; the book then follows the global
            // settings.
            map.remove(uuid)
            prefs[key] = map.toString()
        }
    }

    /** Merges the given per-book overrides into the existing map — it
     *  neither resets nor wipes other books' settings. */
    suspend fun mergeBookOverrides(overrides: Map<String, ReaderSettings>) {
        context.readerSettings.edit { prefs ->
            val key = stringPreferencesKey("book-overrides")
            val map = JSONObject(prefs[key] ?: "{}")
            // An incoming entry replaces any stored override for the same uuid.
            overrides.forEach { (uuid, s) -> map.put(uuid, SettingsCodec.encode(s)) }
            prefs[key] = map.toString()
        }
    }

    suspend fun update(s: ReaderSettings) {
        // Writes every global field and leaves per-book overrides untouched.
        context.readerSettings.edit { prefs ->
            prefs[stringPreferencesKey("engine")] = s.engine
            prefs[stringPreferencesKey("voice")] = s.voice
            prefs[floatPreferencesKey("speed")] = s.speed
            prefs[floatPreferencesKey("pitch")] = s.pitch
            prefs[booleanPreferencesKey("autoNext")] = s.autoNext
            prefs[floatPreferencesKey("fontSize")] = s.fontSize
            prefs[floatPreferencesKey("lineHeight")] = s.lineHeight
            prefs[floatPreferencesKey("margins")] = s.margins
            prefs[stringPreferencesKey("theme")] = s.theme
            prefs[stringPreferencesKey("filter")] = s.filter
            prefs[booleanPreferencesKey("autoScroll")] = s.autoScroll
        }
    }
}
