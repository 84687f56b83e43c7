/*
 * Holds the Russian labels for a set of screens as composable lambdas stored once in a singleton
 * object, so each label keeps the same lambda instance across recompositions instead of a new one
 * being built at every call site. Members whose type has a RowScope receiver match the content
 * slot of Material 3 buttons, while the receiver-less ones match title, text or label slots. The
 * members share no state and need no call order.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text slots shared by the dialogs and buttons of PersonalScreens.kt
object ComposableSingletonsPersonalScreens {
    /**
     * Having no receiver, this fits a text field label or a dialog title slot; it reads "Word or
     * phrase".
     */
    internal val wordOrPhraseText: @Composable () -> Unit = {
        Text("Слово или фраза")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 Button and TextButton, so
     * values of this type can be passed there directly.
     */
    internal val findButton: @Composable RowScope.() -> Unit = {
        Text("Найти")
    }

    internal val saveCollectionsButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить подборки")
    }

    internal val doneButton: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val addButton: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }

    internal val closeBookmarksButton: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * This has the same label as closeBookmarksButton but is a separate value, so the wording of
     * one dialog can change without touching the other; the Cancel and Delete pairs follow the
     * same split.
     */
    internal val closeSearchButton: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val cancelDeleteBookButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val stopButton: @Composable RowScope.() -> Unit = {
        Text("Остановить")
    }

    internal val cancelRestoreButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val restoreButton: @Composable RowScope.() -> Unit = {
        Text("Восстановить")
    }

    internal val deleteBookButton: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val deleteBookmarkButton: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val removeFromAppButton: @Composable RowScope.() -> Unit = {
        Text("Удалить из приложения")
    }

    internal val previousSentenceButton: @Composable RowScope.() -> Unit = {
        Text("Предыдущее предложение")
    }

    internal val restoreLibraryText: @Composable () -> Unit = {
        Text("Восстановить личную библиотеку?")
    }

    internal val speechSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Движок, голос и другие настройки")
    }

    internal val nextSentenceButton: @Composable RowScope.() -> Unit = {
        Text("Следующее предложение")
    }

    internal val cancelDeleteBookmarkButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val voiceSpotButton: @Composable RowScope.() -> Unit = {
        Text("К месту озвучивания")
    }

    internal val searchTextText: @Composable () -> Unit = {
        Text("Поиск по тексту")
    }

    internal val playerText: @Composable () -> Unit = {
        Text("Плеер")
    }

    internal val bookmarksText: @Composable () -> Unit = {
        Text("Закладки")
    }

    internal val deleteBookText: @Composable () -> Unit = {
        Text("Удалить книгу из приложения?")
    }

    /**
     * Long notices are plain Text, so they wrap to whatever width their slot gives them.
     */
    internal val deleteBookNoticeText: @Composable () -> Unit = {
        Text(
            "Копия книги, её позиции и закладки будут удалены. Исходный файл телефона останется."
        )
    }

    internal val restoreNoticeText: @Composable () -> Unit = {
        Text(
            "Будут добавлены книги и закладки из копии, восстановлены более свежие позиции и общие настройки. Текущее озвучивание остановится."
        )
    }

    internal val addToShelfText: @Composable () -> Unit = {
        Text("Добавить на полку")
    }

    /**
     * Label asking for collection names separated by commas.
     */
    internal val collectionsText: @Composable () -> Unit = {
        Text("Подборки через запятую")
    }
}
