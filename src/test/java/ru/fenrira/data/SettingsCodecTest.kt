/*
 * Checks that SettingsCodec round-trips ReaderSettings, gives defaults for missing keys and clamps
 * or drops bad values.
 */
package ru.fenrira.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsCodecTest {
    @Test fun encodedSettingsComeBackAndMissingKeysGiveDefaults() {
        val settings = ReaderSettings("engine", "voice", 1.25f, 0.75f, false, 28f, 2f, 12f, "dark", "Читаю", true)
        assertEquals(settings, SettingsCodec.decode(JSONObject(SettingsCodec.encode(settings).toString())))
        assertEquals(ReaderSettings(), SettingsCodec.decode(JSONObject()))
    }

    @Test fun decodeClampsRangesAndDropsBadValues() {
        val decoded = SettingsCodec.decode(JSONObject(
            """{"speed":5,"pitch":0.1,"fontSize":1e300,"lineHeight":"NaN","margins":"wide","theme":"sepia"}"""
        ))
        // Speed 5 clamps to 3 and pitch 0.1 to 0.5; the huge font size, "NaN", "wide" and "sepia"
        // all fall back to defaults.
        assertEquals(ReaderSettings(speed = 3f, pitch = 0.5f), decoded)
    }
}
