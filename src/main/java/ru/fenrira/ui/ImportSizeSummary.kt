/*
 * Builds a user-facing note for an import: the combined size of the chosen files, when all are
 * known, and free space in the app's files directory, both in whole MiB.
 */
package ru.fenrira.ui

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns

internal fun importSizeSummary(uris: List<Uri>, context: Context): String {
    val sources = uris.map { uri ->
        runCatching {
            // A thrown query, no cursor, no row or a null size column all give null for that uri.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
            }
        }.getOrNull()
    }
    // The source size is only shown when every file reported its size.
    val sourceMiB = if (sources.any { it == null }) "" else "Исходные файлы: ${sources.filterNotNull().sum() / 1024 / 1024} МБ. "
    val freeMiB = StatFs(context.filesDir.path).availableBytes / 1024 / 1024
    return sourceMiB + "Свободно на устройстве: $freeMiB МБ. При распаковке потребуется дополнительное место."
}
