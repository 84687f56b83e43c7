package ru.fenrira.ui

import ru.fenrira.data.Bookmark
import ru.fenrira.data.SearchHit
import ru.fenrira.domain.Author
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.Work

/** Whole-UI state. */
data class UiState(
    val signedIn: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val cached: Boolean = false,
    val library: List<Work> = emptyList(),
    val selected: Work? = null,
    val chapters: List<Chapter> = emptyList(),
    val series: List<Work> = emptyList(),
    val seriesIncomplete: Boolean = false,
    val reader: ReaderContent? = null,
    val readBlock: Int = 0,
    val downloaded: Set<Int> = emptySet(),

    // sign-in flow
    val twoFactorType: String? = null,
    val conflict: Boolean = false,

    // author page
    val author: Author? = null,
    val authorWorks: List<Work> = emptyList(),
    val authorIncomplete: Boolean = false,

    // shared notice line
    val notice: String? = null,

    val readCompleted: Boolean = false,

    // library
    val libraryLoading: Boolean = false,
    val importing: Boolean = false,
    val importMessage: String? = null,

    // reader extras
    val bookmarks: List<Bookmark> = emptyList(),
    val searchHits: List<SearchHit> = emptyList(),
    val searchMessage: String = "",
    val searchBusy: Boolean = false,
    val canReturn: Boolean = false,   // there's a previous screen to go back to
    val readerOpenId: Int = 0,
)
