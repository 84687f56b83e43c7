/*
 * Builds a short text preview for the first selected import URI and writes its display name and a
 * decoded text sample into Compose states. The name comes from a content resolver query. Only
 * names ending in .txt get a preview, decoded from at most the first 4096 bytes using the chosen
 * or guessed charset.
 */
package ru.fenrira.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.nio.charset.Charset

fun importConfirmationPreview(
    context: Context,
    uris: List<Uri>,
    nameState: MutableState<String>,
    encodings: Map<String, String>,
    encodingState: MutableState<String>,
    previewState: MutableState<String>,
) {
    // A failed query, a missing row or an empty uris list all give an empty name, and an empty
    // name then skips the preview.
    val name = runCatching {
        context.contentResolver.query(uris.first(), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull().orEmpty()
    nameState.value = name
    var preview = ""
    if (nameState.value.endsWith(".txt", ignoreCase = true)) {
        // Any failure while opening or decoding replaces the preview with a fixed message followed
        // by the exception message.
        preview = runCatching {
            context.contentResolver.openInputStream(uris.first())?.use { input ->
                val sample = ByteArray(4096)
                // read returns -1 at end of stream, so an empty file gives zero bytes; a single
                // read call may fill fewer than 4096 bytes.
                val read = input.read(sample).coerceAtLeast(0)
                val bytes = sample.copyOf(read)
                // Chosen encoding first, otherwise guess from the BOM or from how cleanly the bytes decode as UTF-8
                val charset = encodings[encodingState.value]?.let(Charset::forName) ?: when {
                    read >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
                    read >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
                    // One replacement character is tolerated, for example a multibyte sequence cut
                    // at the 4096-byte boundary.
                    String(bytes, Charsets.UTF_8).count { ch -> ch == '\uFFFD' } <= 1 -> Charsets.UTF_8
                    else -> Charset.forName("windows-1251")
                }
                String(bytes, charset).trimStart('\uFEFF').take(800)
            }.orEmpty()
        }.getOrElse { "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: ${it.message}" }
    }
    // A non-.txt name resets any earlier preview to empty.
    previewState.value = preview
}
