/*
 * Holds ready-made composable lambdas for the reader screens: icons with spoken descriptions and
 * fixed Russian labels for menu items, dialogs, login fields, buttons and lazy-list rows. Each
 * lambda is built once when the object is first used, so every caller that passes one as slot
 * content gets the same instance on every recomposition. The receiver type on each lambda decides
 * which slot accepts it: plain for title and label slots, RowScope for button content,
 * LazyItemScope for list items.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The properties capture no state, so the same value can be shared by any number of screens.
 */
object ComposableSingletonsReaderRoot {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description is what
     * accessibility services read aloud.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }
    /**
     * The description names the action, refreshing the library, so a screen reader announces the
     * action rather than the shape of the icon.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Обновить библиотеку",
        )
    }
    val chapterJumpsText: @Composable () -> Unit = {
        Text(text = "К переходам между главами")
    }
    val chapterStartText: @Composable () -> Unit = {
        Text(text = "К началу главы")
    }
    val readingSettingsText: @Composable () -> Unit = {
        Text(text = "Настройки чтения")
    }
    val addBookmarkText: @Composable () -> Unit = {
        Text(text = "Добавить закладку")
    }
    val bookmarksText: @Composable () -> Unit = {
        Text(text = "Закладки")
    }
    val searchTextText: @Composable () -> Unit = {
        Text(text = "Поиск по тексту")
    }
    val voiceSpotText: @Composable () -> Unit = {
        Text(text = "К месту озвучивания")
    }
    val returnToReadingText: @Composable () -> Unit = {
        Text(text = "Вернуться к чтению")
    }
    val markChapterReadText: @Composable () -> Unit = {
        Text(text = "Отметить главу прочитанной")
    }
    val stopVoiceText: @Composable () -> Unit = {
        Text(text = "Остановить озвучивание")
    }
    /**
     * A RowScope receiver lets this lambda go straight into a button's content slot, which lays
     * out its children in a row.
     */
    val playerButton: @Composable RowScope.() -> Unit = {
        Text(text = "Плеер")
    }
    val stopButton: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить")
    }
    val continueLocationText: @Composable () -> Unit = {
        Text(text = "Где продолжить?")
    }
    /**
     * This notice has no action of its own; the two choice buttons below, device or Author.Today,
     * hold the choices.
     */
    val positionsNoticeText: @Composable () -> Unit = {
        Text(text = "На этом устройстве и на Author.Today сохранены разные позиции.")
    }
    val stopImportButton: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить импорт")
    }
    val thisDeviceButton: @Composable RowScope.() -> Unit = {
        Text(text = "На этом устройстве")
    }
    val authorTodayButton: @Composable RowScope.() -> Unit = {
        Text(text = "На Author.Today")
    }
    val newBookmarkText: @Composable () -> Unit = {
        Text(text = "Новая закладка")
    }
    val titleOrNoteText: @Composable () -> Unit = {
        Text(text = "Название или заметка")
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
    val disableAuthorTodayText: @Composable () -> Unit = {
        Text(text = "Отключить Author.Today?")
    }
    /**
     * The text says the token and downloaded Author.Today text are removed while positions,
     * personal bookmarks and local books are kept.
     */
    val tokenNoticeText: @Composable () -> Unit = {
        Text(text = "Токен и скачанный текст AT будут удалены. Позиции и личные закладки AT сохранятся для повторного подключения. Локальные книги останутся на полке.")
    }
    val disableButton: @Composable RowScope.() -> Unit = {
        Text(text = "Отключить")
    }
    /**
     * This lambda renders the same "Отмена" label as cancelButton but is a separate instance, so
     * either one can be edited without changing the other.
     */
    val cancelDisableButton: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
    val loginOrEmailText: @Composable () -> Unit = {
        Text(text = "Логин или почта")
    }
    val passwordText: @Composable () -> Unit = {
        Text(text = "Пароль")
    }
    val otherAccountButton: @Composable RowScope.() -> Unit = {
        Text(text = "Другой аккаунт")
    }
    /**
     * This icon and hideMessageIcon share the Close vector and differ only in the description read
     * to the user.
     */
    val closeMessageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть сообщение",
        )
    }
    val hideMessageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Скрыть сообщение",
        )
    }
    val searchLibraryText: @Composable () -> Unit = {
        Text(text = "Поиск в библиотеке")
    }
    /**
     * A LazyItemScope receiver means this content fits only an item slot of a lazy list, not a
     * button or title.
     */
    val booksPartFailedText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Часть книг загрузить не удалось")
    }
    val inMyLibraryText: @Composable () -> Unit = {
        Text(text = "В моей библиотеке")
    }
    val authorPageButton: @Composable RowScope.() -> Unit = {
        Text(text = "Страница автора на Author.Today")
    }
    /**
     * This is also list-item content, shown when no public books can be listed.
     */
    val publicBooksEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Публичные книги не найдены или недоступны")
    }
}
