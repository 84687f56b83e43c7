/*
 * Opens book cards through the screen and checks what they show. For a signed-in service book that
 * is its author, series, status, price, sections, trailer link, series neighbour and the author's
 * works. For a shared FB2 book it is its chapters and actions.
 */
package ru.fenrira

import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BookCardTest : AppTest() {
    /**
     * Looks in the window's TextViews, whose text the Compose semantics behind shown() does not
     * cover.
     */
    private fun html(part: String) = rule.activity.window.decorView.all<TextView>().any { part in it.text }
    /**
     * The label doubles as the failure message, so a failed check names the missing one.
     */
    private fun all(vararg labels: String) = labels.forEach { assertTrue(it, shown(it)) }

    @Test fun serviceBookSeriesAndAuthor() {
        signIn(); book("Северный ветер")
        waitFor { shown("Оглавление · 3 глав") && html("Город на краю моря") }
        all("Мария Сказкина", "Ветра побережья · Книга 1", "Завершена", "Бесплатная", "Другой формат: Летопись гавани")
        assertTrue(html("Первая книга цикла."))
        tap("Характеристики"); all("Жанры: Фэнтези, Морские приключения", "Форма: Роман", "Теги: море, ветер, маяк")
        tap("Дополнительно"); all("Нравится: 42")
        listOf("Побережье", "Маяк").forEach { assertEquals(1, rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().size) }
        tap("Буктрейлер"); assertEquals("https://video.example/severnyj-veter", shadowOf(app).nextStartedActivity.dataString)
        // The series: both books, the second one's card.
        tap("Ветра побережья"); waitFor { shown("Южный ветер") }; tap("Южный ветер")
        waitFor { shown("Ветра побережья · Книга 2") }; all("Платная · 99.0 ₽", "В процессе")
        // The author's public works come from two catalogue pages.
        back(); type("Поиск в библиотеке", "Летопись"); tap("Летопись гавани"); tap("Пётр Летописцев")
        // Waiting on the count rather than a label makes sure both pages' works were merged before
        // the checks below.
        waitFor { state.authorWorks.size == 26 }
        assertFalse(state.authorIncomplete); all("Хроника гавани, том 1", "В моей библиотеке")
    }

    @Test fun localBook() {
        addBook("a.fb2", fb2("Сказка").toByteArray(), "Сказка")
        waitFor { shown("Оглавление · 2 глав") }
        all("Иван Петров", "Читать", "Удалить из приложения")
        // A local book must show no download action.
        assertFalse(shown("Скачать для чтения без интернета"))
    }
}
