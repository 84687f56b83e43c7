package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text slots shared by the dialogs and buttons of PersonalScreens.kt
object `ComposableSingletons$PersonalScreensKt` {
    /**
     * No RowScope receiver, so this fits plain slots such as a field label or a dialog title,
     * unlike the button contents below.
     */
    internal val `lambda$-592626622`: @Composable () -> Unit = {
        Text("Слово или фраза")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. Because it is an
     * object val, each lambda is built once and the same instance is passed on every
     * recomposition.
     */
    internal val `lambda$-911652993`: @Composable RowScope.() -> Unit = {
        Text("Найти")
    }

    internal val `lambda$-329756772`: @Composable RowScope.() -> Unit = {
        Text("Сохранить подборки")
    }

    internal val `lambda$-941580403`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val `lambda$786200595`: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }

    internal val `lambda$-1165794920`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * Same text as the close label above, but a separate instance, so either button's wording can
     * change alone.
     */
    internal val `lambda$-1245130150`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$-1471843401`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$1616705875`: @Composable RowScope.() -> Unit = {
        Text("Остановить")
    }

    internal val `lambda$-1681650852`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$-1889732103`: @Composable RowScope.() -> Unit = {
        Text("Восстановить")
    }

    internal val `lambda$-991819362`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$1076227027`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$-1322471973`: @Composable RowScope.() -> Unit = {
        Text("Удалить из приложения")
    }

    internal val `lambda$-22472048`: @Composable RowScope.() -> Unit = {
        Text("Предыдущее предложение")
    }

    internal val `lambda$220211090`: @Composable () -> Unit = {
        Text("Восстановить личную библиотеку?")
    }

    internal val `lambda$-582951864`: @Composable RowScope.() -> Unit = {
        Text("Движок, голос и другие настройки")
    }

    internal val `lambda$523920593`: @Composable RowScope.() -> Unit = {
        Text("Следующее предложение")
    }

    internal val `lambda$-935802091`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$1070313234`: @Composable RowScope.() -> Unit = {
        Text("К месту озвучивания")
    }

    internal val `lambda$-1814320909`: @Composable () -> Unit = {
        Text("Поиск по тексту")
    }

    internal val `lambda$-1172597164`: @Composable () -> Unit = {
        Text("Плеер")
    }

    internal val `lambda$-2015439905`: @Composable () -> Unit = {
        Text("Закладки")
    }

    internal val `lambda$-1734307017`: @Composable () -> Unit = {
        Text("Удалить книгу из приложения?")
    }

    /**
     * Dialog body: only the app's copy, its positions and its bookmarks are deleted, and the
     * phone's source file stays.
     */
    internal val `lambda$-2079222762`: @Composable () -> Unit = {
        Text(
            "Копия книги, её позиции и закладки будут удалены. Исходный файл телефона останется."
        )
    }

    /**
     * Warns that restoring adds books and bookmarks, keeps the fresher positions and stops the
     * current narration.
     */
    internal val `lambda$-1718328207`: @Composable () -> Unit = {
        Text(
            "Будут добавлены книги и закладки из копии, восстановлены более свежие позиции и общие настройки. Текущее озвучивание остановится."
        )
    }

    internal val `lambda$1611515674`: @Composable () -> Unit = {
        Text("Добавить на полку")
    }

    /**
     * Tells the user to separate collections with commas.
     */
    internal val `lambda$1120050335`: @Composable () -> Unit = {
        Text("Подборки через запятую")
    }
}
