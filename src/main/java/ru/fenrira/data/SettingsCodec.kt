/*
 * Converts ReaderSettings to and from JSON, cleaning every value on the way back in.
 */
package ru.fenrira.data

import org.json.JSONObject

object SettingsCodec {
    // Reads a finite float, falling back to the default, and clamps it into the range.
    private fun number(
        json: JSONObject,
        key: String,
        defaultValue: Float,
        range: ClosedFloatingPointRange<Float>,
    ): Float {
        // A missing or non-numeric key yields the default, while NaN or infinity also falls back
        // here, so a stored speed of NaN becomes 1.0.
        val value = json.optDouble(key, defaultValue.toDouble()).toFloat().takeIf(Float::isFinite) ?: return defaultValue
        // Out-of-range values are clamped rather than rejected, so a speed of 5.0 decodes as 3.0
        // and a font size of 10 decodes as 14.
        return value.coerceIn(range)
    }

    fun encode(s: ReaderSettings): JSONObject =
        JSONObject()
            .put("engine", s.engine)
            .put("voice", s.voice)
            .put("speed", s.speed)
            .put("pitch", s.pitch)
            .put("autoNext", s.autoNext)
            .put("fontSize", s.fontSize)
            .put("lineHeight", s.lineHeight)
            .put("margins", s.margins)
            .put("theme", s.theme)
            .put("filter", s.filter)
            .put("autoScroll", s.autoScroll)

    /**
     * Decoding never throws on missing keys, so an empty object yields defaults identical to
     * ReaderSettings().
     */
    fun decode(j: JSONObject): ReaderSettings {
        // Any theme other than the three known names falls back to "system".
        val theme = j.optString("theme", "system")
        return ReaderSettings(
            engine = j.optString("engine"),
            voice = j.optString("voice"),
            speed = number(j, "speed", 1.0f, 0.5f..3.0f),
            pitch = number(j, "pitch", 1.0f, 0.5f..2.0f),
            autoNext = j.optBoolean("autoNext", true),
            fontSize = number(j, "fontSize", 20.0f, 14.0f..40.0f),
            lineHeight = number(j, "lineHeight", 1.5f, 1.0f..2.5f),
            margins = number(j, "margins", 20.0f, 8.0f..40.0f),
            theme = if (theme in setOf("system", "light", "dark")) theme else "system",
            filter = j.optString("filter", "Все"),
            autoScroll = j.optBoolean("autoScroll"),
        )
    }
}
