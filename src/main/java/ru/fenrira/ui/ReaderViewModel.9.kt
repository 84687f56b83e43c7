package ru.fenrira.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.update
import ru.fenrira.data.Bookmark
import ru.fenrira.domain.TextProcessing
import java.util.UUID

// Bookmark actions: loading the bookmark list for the open book and adding a new bookmark
// at the reading position.
// Members used here but declared elsewhere in the class:
//   val repo: ReaderStore
//   val state: StateFlow<UiState>
//   val mutable: MutableStateFlow<UiState>
//   val speech: StateFlow<SpeechState>
//   private fun perform(block: suspend () -> Unit)
class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    /** Обновляет список сохранённых позиций текущей книги. */
    fun loadBookmarks() = perform {
        val current = state.value.reader ?: return@perform
        val bookUuid = current.work.bookUuid.ifBlank {
            repo.dao.shelfBook(repo.owner(current.work.id), current.work.id)?.uuid.orEmpty()
        }
        mutable.update { it.copy(bookmarks = repo.dao.bookmarks(bookUuid)) }
    }

    /**
     * Сохраняет закладку: в озвучиваемом блоке, если сейчас читается вслух эта же глава,
     * иначе в блоке, открытом в читалке.
     */
    fun addBookmark(note: String) = perform {
        val current = state.value.reader ?: return@perform
        val speechState = speech.value
        // The speech position wins only while playback is on and in this same work and chapter;
        // otherwise the reader's block is used.
        val block = if (speechState.playing &&
            speechState.content?.work?.id == current.work.id &&
            speechState.content?.chapter?.id == current.chapter.id) {
            speechState.block
        } else {
            state.value.readBlock
        }
        // A blank bookUuid is looked up from the shelf, and saving fails with an error if the book
        // is not on the shelf there.
        val bookUuid = current.work.bookUuid.ifBlank {
            repo.owner(current.work.id)
                .let { repo.dao.shelfBook(it, current.work.id)?.uuid }
                ?: error("Книга отсутствует на полке")
        }
        repo.dao.putBookmark(
            Bookmark(
                uuid = UUID.randomUUID().toString(),
                workUuid = bookUuid,
                chapterId = current.chapter.id,
                blockIndex = block,
                revision = current.chapter.revision,
                anchor = TextProcessing.anchors(current.blocks, block),
                label = note.trim().take(2_000).ifBlank {
                    // A blank note becomes the first 100 characters of the block, or the chapter
                    // title if the block index is out of range.
                    current.blocks.getOrNull(block)?.text?.take(100) ?: current.chapter.title
                },
            )
        )
        // The list is re-read after the save so it includes the new bookmark.
        mutable.update {
            it.copy(message = "Закладка сохранена", bookmarks = repo.dao.bookmarks(bookUuid))
        }
    }

}
