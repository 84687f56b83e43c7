package ru.fenrira.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ru.fenrira.data.Bookmark
import ru.fenrira.domain.Work
import ru.fenrira.ui.ComposableSingletonsPersonalScreens as Slots

/** Shelf states as the book service and the shelf store them, with their labels. */
internal val shelfStates = mapOf("Reading" to "Читаю", "Saved" to "Отложено", "Finished" to "Прочитано")

/** Card of a book imported from the phone: no download or service links, but deletion of the app's copy. */
@Composable
fun LocalBookScreen(work: Work, state: UiState, model: ReaderViewModel, onRead: () -> Unit, onListen: () -> Unit, onToc: () -> Unit, onRemoved: () -> Unit) {
    var confirmDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(work.title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.semantics { heading() })
        // The cover is a file path inside the book's folder, which Coil loads as it is.
        if (work.cover.isNotBlank()) AsyncImage(work.cover, null, Modifier.fillMaxWidth().heightIn(max = 240.dp))
        if (work.authors.isNotEmpty()) Text(work.authors.joinToString { it.name })
        ContinueActions(work, model, onRead, onListen)
        AccessibleButton("Оглавление · ${state.chapters.size} глав", onClick = onToc)
        ShelfOptions(work, model)
        TextButton(onClick = { confirmDelete = true }, content = Slots.removeFromAppButton)
    }
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false }, title = Slots.deleteBookText, text = Slots.deleteBookNoticeText, confirmButton = { TextButton(onClick = { confirmDelete = false; model.removeFromShelf(work); onRemoved() }, content = Slots.deleteBookButton) }, dismissButton = { TextButton(onClick = { confirmDelete = false }, content = Slots.cancelDeleteBookButton) })
}

/** Full-width button; [marked] tells screen readers that it was the one used last on this book. */
@Composable
fun AccessibleButton(label: String, marked: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().semantics { if (marked) stateDescription = "Выбрано в прошлый раз" }, enabled) { Text(label) }

/**
 * Reading opens the saved place before the reader is shown. Listening calls [onListen] first, so
 * the notification permission is asked before speech starts.
 */
@Composable
fun ContinueActions(work: Work, model: ReaderViewModel, onRead: () -> Unit, onListen: () -> Unit) {
    AccessibleButton(if (work.lastChapterId != null) "Продолжить чтение" else "Читать") { model.open(work.id); onRead() }
    AccessibleButton("Слушать") { onListen(); model.open(work.id, listenOnOpen = true) }
}

/** Shelf state (or adding a hidden or new book to the shelf) and the book's collections. */
@Composable
fun ShelfOptions(work: Work, model: ReaderViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    if (state.library.any { it.id == work.id }) Choice("Полка", shelfStates[work.libraryState] ?: work.libraryState, shelfStates.values.toList()) { label -> model.setShelfState(work, shelfStates.entries.first { it.value == label }.key) }
    else ListItem(headlineContent = Slots.addToShelfText, trailingContent = { TextButton(onClick = { model.setShelfState(work, "Saved") }, content = Slots.addButton) })
    var collections by remember(work.id) { mutableStateOf(work.collections.joinToString()) }
    OutlinedTextField(collections, { collections = it }, Modifier.fillMaxWidth(), label = Slots.collectionsText)
    OutlinedButton(onClick = { model.setCollections(work, collections) }, content = Slots.saveCollectionsButton)
}

/** A button showing the label and the current option; it opens the list of options. */
@Composable
fun Choice(label: String, current: String, options: List<String>, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $current") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(option) }, modifier = Modifier.semantics { selected = option == current }) }
        }
    }
}

/** The open book's bookmarks; opening one goes to its place, deleting one asks first. */
@Composable
fun BookmarksScreen(state: UiState, vm: ReaderViewModel, onOpened: () -> Unit, onClose: () -> Unit) {
    LaunchedEffect(state.reader?.work?.id) { vm.loadBookmarks() }
    var deleting by remember { mutableStateOf(null as Bookmark?) }
    val items = state.bookmarks
    val content = BookmarkItemContent(items, { vm.goTo(it.chapter, it.block, it.anchors); onOpened() }, { deleting = it }, state)
    Column(Modifier.fillMaxSize()) {
        TitleRow(Slots.bookmarksText, Slots.closeBookmarksButton, onClose)
        if (items.isEmpty()) Text("Закладок пока нет", Modifier.padding(16.dp))
        LazyColumn(contentPadding = PaddingValues(16.dp)) { items(items.size, ItemKeyAt({ it.uuid }, items), ItemContentTypeAt(NullContentType, items)) { content(this, it) } }
    }
    deleting?.let { bookmark -> AlertDialog(onDismissRequest = { deleting = null }, text = { Text("Удалить закладку «${bookmark.note}»?") }, confirmButton = { TextButton(onClick = { deleting = null; vm.deleteBookmark(bookmark) }, content = Slots.deleteBookmarkButton) }, dismissButton = { TextButton(onClick = { deleting = null }, content = Slots.cancelDeleteBookmarkButton) }) }
}

/** Search in the open book's text; a hit opens its block. */
@Composable
fun BookSearchScreen(state: UiState, vm: ReaderViewModel, onOpened: () -> Unit, onClose: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    val hits = state.searchHits
    val content = SearchHitItemContent(hits) { vm.goTo(it.chapter, it.block); onOpened() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TitleRow(Slots.searchTextText, Slots.closeSearchButton, onClose)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = Slots.wordOrPhraseText, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { vm.findText(query) }))
            TextButton(onClick = { vm.findText(query) }, content = Slots.findButton)
        }
        // Polite, so the result count is announced once the search ends.
        if (state.searchMessage.isNotBlank()) Text(state.searchMessage, Modifier.padding(horizontal = 16.dp).semantics { liveRegion = LiveRegionMode.Polite })
        LazyColumn(contentPadding = PaddingValues(16.dp)) { items(hits.size) { with(content) { Content(it) } } }
    }
}

/** Speech controls; the speed is saved for the spoken book, as changeSpeechSpeed does. */
@Composable
fun PlayerScreen(state: UiState, vm: ReaderViewModel, onSpokenPlace: () -> Unit, onSettings: () -> Unit, onClose: () -> Unit) {
    val speech by vm.speech.collectAsStateWithLifecycle()
    val uuid = speech.content?.work?.bookUuid.orEmpty()
    val spoken by remember(uuid) { if (uuid.isBlank()) vm.settings else vm.app.preferences.forBook(uuid) }.collectAsStateWithLifecycle(vm.settings.value)
    val changeSpeed = remember(vm) { SpeedChangeFunction(vm) }
    Column(Modifier.fillMaxSize()) { TitleRow(Slots.playerText, Slots.doneButton, onClose); Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        speech.content?.let { Text("${it.work.title} · ${it.chapter.title}") }
        speech.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // With nothing loaded yet, speech starts from the open reader.
        AccessibleButton(if (speech.playing) "Пауза" else "Слушать", enabled = speech.content != null || state.reader != null) { if (speech.content == null || speech.playing) vm.toggleSpeech() else vm.app.speech.play() }
        TextButton(onClick = { vm.app.speech.move(-1) }, content = Slots.previousSentenceButton)
        TextButton(onClick = { vm.app.speech.move(1) }, content = Slots.nextSentenceButton)
        TextButton(onClick = { vm.showSpeech(); onSpokenPlace() }, enabled = speech.content != null, content = Slots.voiceSpotButton)
        TextButton(onClick = onSettings, content = Slots.speechSettingsButton)
        TextButton(onClick = { vm.app.speech.stop() }, content = Slots.stopButton)
        ValueControl("Скорость", spoken.speed, 0.5f..3f, .1f, changeSpeed)
    } }
}

/** Asks before a backup replaces books, positions and settings; [onDone] closes it either way. */
@Composable
fun RestoreConfirmation(uri: Uri, vm: ReaderViewModel, onDone: () -> Unit) =
    AlertDialog(onDismissRequest = onDone, title = Slots.restoreLibraryText, text = Slots.restoreNoticeText, confirmButton = { TextButton(onClick = { onDone(); vm.restore(uri) }, content = Slots.restoreButton) }, dismissButton = { TextButton(onClick = onDone, content = Slots.cancelRestoreButton) })

/** A screen's heading with its close button at the end. */
@Composable
private fun TitleRow(title: @Composable () -> Unit, close: @Composable RowScope.() -> Unit, onClose: () -> Unit) =
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).semantics(mergeDescendants = true) { heading() }) { ProvideTextStyle(MaterialTheme.typography.titleLarge, title) }
        TextButton(onClick = onClose, content = close)
    }
