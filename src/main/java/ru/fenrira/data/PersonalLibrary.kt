package ru.fenrira.data

import org.json.JSONArray

/**
 * Malformed JSON or a bad element yields an empty list instead of throwing.
 */
fun collectionNames(value: String): List<String> =
    runCatching { JSONArray(value).let { json -> List(json.length(), json::getString) } }.getOrDefault(emptyList())
