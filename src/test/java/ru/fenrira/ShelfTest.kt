/*
 * Takes one service book through the shelf: a new reading state, two saved collections, hiding it
 * from the personal shelf and bringing it back from settings; then removes a book added on the
 * device. Checks read both the screen and the view model's library, and the last one queries the
 * database, so the local book must be gone from storage, not only from the list.
 */
package ru.fenrira

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShelfTest : AppTest() {
    @Test fun stateCollectionsHideRestoreAndLocalRemoval() {
        signIn()
        tap("Северный ветер")
        tap("Полка: Читаю"); exact("Отложено")
        waitFor { shown("Полка: Отложено") }
        type("Подборки через запятую", "Море, Лето"); tap("Сохранить подборки")
        waitFor { state.library.firstOrNull { it.id == 1 }?.collections == listOf("Море", "Лето") }
        tap("Скрыть с личной полки")
        waitFor { shown("Библиотека") && state.library.none { it.id == 1 } }
        // A refresh from the service must not bring the hidden book back.
        refresh()
        assertTrue(state.library.none { it.id == 1 })
        tap("Настройки"); tap("Вернуть скрытые книги")
        waitFor { state.library.any { it.id == 1 } }
        rule.onNodeWithContentDescription("Назад").performClick()
        // The shelf kept the state and the collections: the library's filter finds the book by them.
        tap("Показывать: Все"); exact("Море")
        waitFor { shown("Северный ветер") && !shown("Южный ветер") }
        assertEquals("Saved", state.library.first { it.id == 1 }.libraryState)
        tap("Показывать: Море"); exact("Все")
        addLocalBook("Тихий дом")
        tap("Тихий дом"); tap("Удалить из приложения"); exact("Удалить")
        waitFor { state.library.none { it.title == "Тихий дом" } }
        assertTrue(runBlocking { app.database.dao().shelfSnapshot() }.none { it.source == "local" })
    }
}
