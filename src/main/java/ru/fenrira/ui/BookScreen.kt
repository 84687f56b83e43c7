/*
 * Shows the detail page for the selected book and turns its metadata into Russian labels, buttons
 * and sections, sending books whose source is "local" to LocalBookScreen instead. Navigation taps
 * record a per-book action key so the matching button is marked when the page is composed again.
 * Offline copy state comes from two places: a WorkManager flow for the book's unique download job,
 * and a cached-chapter count that is re-read whenever that job's state changes. The helpers at the
 * end format raw metadata values and draw headings, collapsible sections and sanitized HTML text.
 */
package ru.fenrira.ui

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkManager
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist
import ru.fenrira.data.DownloadWorker
import ru.fenrira.data.OfflineImages
import ru.fenrira.domain.Author
import ru.fenrira.ui.ComposableSingletonsBookScreen as Slots

@Composable
fun BookScreen(state: UiState, model: ReaderViewModel, onRead: () -> Unit, onToc: () -> Unit, onSeries: () -> Unit, onAuthor: (Author) -> Unit, onRemoved: () -> Unit = {}, onListen: () -> Unit = {}) {
    // Draws nothing when no book is selected.
    val work = state.selected ?: return
    if (work.source == "local") { LocalBookScreen(work, state, model, onRead, onListen, onToc, onRemoved); return }
    // Keyed by work.id, so each book keeps its own saved key. A tap writes "read", "toc", "series"
    // or "author-<id>" before navigating.
    var lastAction by rememberSaveable(work.id) { mutableStateOf("") }
    // Snapshot of the last action taken when this book was opened; marks the previously used button
    val restoredAction = remember(work.id) { lastAction }
    val uriHandler = LocalUriHandler.current
    // The flow is remembered per book so recomposition does not query WorkManager again. The empty
    // initial list means no job is shown until the first emission.
    val workInfo by remember(work.id) { WorkManager.getInstance(model.app).getWorkInfosForUniqueWorkFlow(DownloadWorker.name(model.repo.user(), work.id)) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Only the first WorkInfo is used. ENQUEUED, RUNNING and BLOCKED count as running, while
    // SUCCEEDED, FAILED and CANCELLED do not.
    val info = workInfo.firstOrNull(); val isRunning = info?.state?.let { !it.isFinished } ?: false
    // cachedCount is re-created when the job state changes, so it briefly reads 0 until the effect
    // below fills it in.
    var cachedCount by remember(work.id, info?.state) { mutableStateOf(0) }; var confirmRemove by remember { mutableStateOf(false) }
    // Reloads the count from the repository, for example when the job moves from RUNNING to
    // SUCCEEDED after saving new chapters.
    LaunchedEffect(work.id, info?.state) { cachedCount = model.repo.cachedChapters(work.id).size }
    Column(Modifier.fillMaxSize().focusRestorer().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(work.title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.semantics { heading() })
        if (work.cover.isNotBlank()) AsyncImage(OfflineImages.model(LocalContext.current, work.cover), null, Modifier.fillMaxWidth().heightIn(max = 240.dp))
        // The third argument is whether the author has a non-blank userName.
        work.authors.forEach { AccessibleButton(it.name, restoredAction == "author-${it.id}", it.userName.isNotBlank()) { lastAction = "author-${it.id}"; onAuthor(it) } }
        if (work.seriesTitle.isNotBlank()) AccessibleButton(buildString { append(work.seriesTitle); if (work.seriesOrder != null) append(" · Книга ${work.seriesOrder}") }, restoredAction == "series") { lastAction = "series"; onSeries() }
        Text(if (work.finished) "Завершена" else "В процессе")
        // Checks run in this order: paid access, then a "Free" status, then a known price, and
        // otherwise access is decided per chapter.
        Text(if (work.purchased) "Доступ оплачен" else if (work.status == "Free") "Бесплатная" else if (work.price != null) "Платная · ${work.price} ₽" else "Доступ определяется для каждой главы")
        ContinueActions(work, model, { lastAction = "read"; onRead() }, onListen)
        AccessibleButton("Оглавление · ${state.chapters.size} глав", restoredAction == "toc") { lastAction = "toc"; onToc() }
        if (isRunning) {
            // Before the worker reports progress, this shows "0 из N", where N is the chapter
            // count on screen.
            Text("Загружено ${info?.progress?.getInt("done", 0)} из ${info?.progress?.getInt("total", state.chapters.size)} глав")
            TextButton(onClick = { model.cancelDownload(work.id) }, content = Slots.pauseDownloadButton)
        } else OutlinedButton(onClick = { model.download(work.id) }, modifier = Modifier.fillMaxWidth()) { Text(if (cachedCount > 0) "Обновить офлайн-копию" else "Скачать для чтения без интернета") }
        if (cachedCount > 0) { Text("На устройстве: $cachedCount глав"); TextButton(onClick = { confirmRemove = true }, content = Slots.removeOfflineCopyButton) }
        // The worker's "error" output stays visible after the job has finished.
        info?.outputData?.getString("error")?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Annotations longer than 1600 characters start truncated. For example, a 2000-character
        // text shows 1600 characters until the toggle is pressed, and the toggle resets when
        // another book opens.
        if (work.annotation.isNotBlank()) { var open by remember(work.id) { mutableStateOf(false) }; Heading("О книге"); RichText(if (!open && work.annotation.length > 1600) work.annotation.take(1600) else work.annotation); if (work.annotation.length > 1600) TextButton(onClick = { open = !open }) { Text(if (open) "Свернуть" else "Полностью") } }
        if (work.notes.isNotBlank()) { Heading("Примечание автора"); RichText(work.notes) }
        Expandable("Характеристики") {
            Text("Объём: ${work.textLength} знаков"); Text("Опубликовано глав: ${state.chapters.size}")
            if (work.genreNames.isNotEmpty()) Text("Жанры: ${work.genreNames.joinToString()}")
            Text(when(work.enableTts) { true -> "Озвучивание доступно"; false -> "Озвучивание отключено для книги"; else -> "Доступность озвучивания уточняется при открытии" })
            // These four labels are held back here and listed under "Дополнительно" instead. Blank
            // values are skipped, and the rest go through humanValue.
            val hiddenHere = listOf("Нравится","Комментарии","Рецензии","Награды"); work.extra.filterNot { it.first in hiddenHere }.forEach { (label, value) -> if (value.isNotBlank()) Text("$label: ${value.humanValue()}") }
        }
        // The held-back labels are printed raw, including blank ones.
        Expandable("Дополнительно") { val hiddenHere = listOf("Нравится","Комментарии","Рецензии","Награды"); work.extra.filter { it.first in hiddenHere }.forEach { (label, value) -> Text("$label: $value") } }
        if (work.gallery.isNotEmpty()) { Heading("Иллюстрации"); work.gallery.forEach { image -> AsyncImage(OfflineImages.model(LocalContext.current, image.url), image.description, Modifier.fillMaxWidth().heightIn(max = 400.dp)) } }
        work.trailer?.let { trailer -> TextButton(onClick = { uriHandler.openUri(trailer) }, content = Slots.trailerButton) }
        // linkedWork is destructured into an id and a format name, and the link is built from that
        // id.
        work.linkedWork?.let { (linkedId, linkedMode) -> TextButton(onClick = { uriHandler.openUri("https://author.today/work/$linkedId") }) { Text("Другой формат: $linkedMode · На Author.Today") } }
        TextButton(onClick = { uriHandler.openUri("https://author.today/work/${work.id}") }, content = Slots.authorTodayCardButton)
        ShelfOptions(work, model)
        // Removes the book before calling onRemoved, so the caller can leave the screen.
        TextButton(onClick = { model.removeFromShelf(work); onRemoved() }, content = Slots.hideFromShelfButton)
    }
    // cachedCount is zeroed right away because the job state does not change, so the effect would
    // not run again.
    if (confirmRemove) AlertDialog(onDismissRequest = { confirmRemove = false }, title = Slots.deleteDownloadedChaptersText, text = Slots.positionKeptNoticeText, confirmButton = { TextButton(onClick = { confirmRemove = false; model.removeDownload(work.id); cachedCount = 0 }, content = Slots.deleteButton) }, dismissButton = { TextButton(onClick = { confirmRemove = false }, content = Slots.cancelButton) })
}

/**
 * Known type and boolean codes map to Russian words. A JSON array is joined with ", ", so
 * ["a","b"] becomes "a, b". Strings containing T and ending in Z are treated as instants and shown
 * in the device time zone with Russian month names. Strings with '<' lose their tags. Parse
 * failures return the input unchanged.
 */
private fun String.humanValue(): String = when (this) {
    "true" -> "Да"; "false" -> "Нет"; "Novel" -> "Роман"; "Story" -> "Рассказ"; "Novella" -> "Повесть"; "Mini" -> "Миниатюра"; "Poem" -> "Стихотворение"; "Text" -> "Текст"; "Audio", "AudioBook" -> "Аудиокнига"
    else -> if(startsWith("[")) runCatching{val array=JSONArray(this); (0 until array.length()).joinToString{array.getString(it)}}.getOrDefault(this) else if(contains('T') && endsWith('Z')) runCatching{Instant.parse(this).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru")))}.getOrDefault(this) else if(contains('<')) Jsoup.parse(this).text() else this
}
/**
 * Marks the text as a heading for accessibility services.
 */
@Composable fun Heading(text:String)=Text(text,style=MaterialTheme.typography.titleLarge,modifier=Modifier.semantics{heading()})
/**
 * Starts collapsed on every new composition because open is not saved. stateDescription tells
 * screen readers whether the section is expanded.
 */
@Composable fun Expandable(title:String,content:@Composable ColumnScope.()->Unit){var open by remember{ mutableStateOf(false)};Column{TextButton(onClick={open=!open},modifier=Modifier.fillMaxWidth().semantics{heading();stateDescription=if(open)"Развёрнуто" else "Свёрнуто"}){Text(title)};if(open)Column(verticalArrangement=Arrangement.spacedBy(8.dp),content=content)}}
/**
 * Cleaning is remembered per html string and uses the relaxed Safelist with an author.today base
 * URI for resolving links. The TextView is created once and made link-clickable. Each update
 * re-sets the text and converts the theme's onSurface float channels to 0–255 with full alpha, so
 * 0.5 becomes 127.
 */
@Composable fun RichText(html:String){val safeHtml=remember(html){Jsoup.clean(html,"https://author.today",Safelist.relaxed())};val textColor=MaterialTheme.colorScheme.onSurface;AndroidView(factory={TextView(it).apply{textSize=17f;movementMethod=LinkMovementMethod.getInstance()}},update={it.text=HtmlCompat.fromHtml(safeHtml,HtmlCompat.FROM_HTML_MODE_COMPACT);it.setTextColor(android.graphics.Color.argb(255,(textColor.red*255f).toInt(),(textColor.green*255f).toInt(),(textColor.blue*255f).toInt()))},modifier=Modifier.fillMaxWidth())}
