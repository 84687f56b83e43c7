package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.fenrira.data.Bookmark
import ru.fenrira.data.CacheEntry
import ru.fenrira.speech.SpeechState

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable: MutableStateFlow<UiState>
    val state: StateFlow<UiState>
    private val speech: StateFlow<SpeechState>

    /**
     * Holds work id, chapter id and block, in that order; null when there is nothing to return to.
     */
    private var returnPoint: Triple<Int, Int, Int>? = null

    fun deleteBookmark(bookmark: Bookmark) {
        perform {
            repo.dao.deleteBookmark(bookmark.uuid)
            mutable.update { c -> c.copy(bookmarks = c.bookmarks.filterNot { it.uuid == bookmark.uuid }) }
        }
    }

    private fun rememberReturn() {
        val current = state.value.reader
        if (current != null) {
            // Only the first jump away within a work sets the point to return to
            if (returnPoint?.first != current.work.id) {
                val block = state.value.readBlock
                returnPoint = Triple(current.work.id, current.chapter.id, block)
                viewModelScope.launch {
                    // Persisted under "return:<bookUuid>" as JSON, e.g. chapter 3, block 12 gives
                    // {"chapter":3,"block":12}.
                    repo.dao.put(CacheEntry(
                        owner = repo.owner(current.work.id),
                        key = "return:${current.work.bookUuid}",
                        value = JSONObject()
                            .put("chapter", current.chapter.id).put("block", block).toString()))
                }
            }
            // Set even when an earlier point for this work is kept.
            mutable.update { it.copy(returnAvailable = true) }
        }
        flushPosition()
    }

    fun goTo(chapter: Int, block: Int, anchors: String? = null) {
        val current = state.value.reader ?: return
        // Runs before open so the recorded point is the position being left.
        rememberReturn()
        open(current.work.id, chapter, block = block, anchors = anchors)
    }

    fun followLink(chapter: Int, target: String) {
        val current = state.value.reader ?: return
        rememberReturn()
        open(current.work.id, chapter, target = target)
    }

    fun returnToReading() {
        val point = returnPoint ?: return
        viewModelScope.launch {
            val current = state.value.reader
            val book = current?.work?.bookUuid ?: ""
            // The key uses the current reader's book, or an empty suffix when no reader is open.
            repo.dao.deletePrefix(repo.owner(point.first), "return:$book")
            returnPoint = null
            open(point.first, point.second, block = point.third)
            mutable.update { it.copy(returnAvailable = false) }
        }
    }

    fun showSpeech() {
        val voice = speech.value
        val content = voice.content ?: return
        val current = state.value.reader
        // A point from another work is dropped, since returning would leave the spoken work.
        if (current?.work?.id == content.work.id) rememberReturn() else {
            flushPosition()
            returnPoint = null
        }
        mutable.update {
            it.copy(
                work = content.work,
                chapters = content.chapters,
                reader = content,
                readBlock = voice.block,
                returnAvailable = returnPoint != null,
                readerOpenId = it.readerOpenId + 1,
            )
        }
    }
    }
