/*
 * Draws one bookmark row, picked by index from the captured items list: a full-width button
 * labelled with the note and chapter passes the bookmark to onOpen, and a second button passes it
 * to onDelete.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import ru.fenrira.data.Bookmark

class BookmarkItemContent(
    private val items: List<Bookmark>,
    private val onOpen: (Bookmark) -> Unit,
    private val onDelete: (Bookmark) -> Unit,
    private val ui: UiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Bookmark = items[index]
        Column {
            TextButton(onClick = { onOpen(item) }, modifier = Modifier.fillMaxWidth()) {
                // Takes the first chapter in ui.chapters whose id equals the bookmark's chapter;
                // with no match, the label falls back to the raw chapter value.
                Text(item.note + " · " + (ui.chapters.find { it.id == item.chapter }?.title ?: "Раздел ${item.chapter}"))
            }
            TextButton(
                onClick = { onDelete(item) },
                modifier = Modifier.semantics { contentDescription = "Удалить закладку: ${item.note}" },
            ) { Text("Удалить") }
        }
    }
}
