/*
 * Renders one search hit in a lazy list as a full-width text button that shows the chapter title
 * and excerpt, and passes the hit to onOpen when tapped.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.fenrira.data.SearchHit

internal class SearchHitItemContent(
    private val items: List<SearchHit>,
    private val onOpen: (SearchHit) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within items; the click lambda captures this row's hit.
        val hit = items[index]
        TextButton(onClick = { onOpen(hit) }, modifier = Modifier.fillMaxWidth()) {
            Text("${hit.chapterTitle}: ${hit.excerpt}")
        }
    }
}
