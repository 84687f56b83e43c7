package ru.fenrira

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.fenrira.ui.ChapterView

class SettingsTest : AppTest() {
    private val shared get() = vm.settings.value
    private val book get() = vm.bookSettings.value

    /** A button known by its description (the steppers of a value, the back arrow). */
    private fun press(description: String) { rule.onNode(hasContentDescription(description)).performClick(); rule.waitForIdle() }

    /** The text size of the chapter's paragraphs in the reader. */
    private fun shownSize(): Float? {
        fun View.texts(): List<TextView> = if (this is TextView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.texts() }?.toList().orEmpty()
        fun View.reader(): ChapterView? = this as? ChapterView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.reader() }
        return rule.activity.window.decorView.reader()?.texts()?.lastOrNull()?.textSize
    }

    @Test fun sharedAndPerBookSettingsAndTheirReset() {
        signIn()
        // Shared reading and audio settings from the settings screen.
        tap("Настройки"); tap("Настройки чтения")
        press("Увеличить: Размер текста"); tap("Тема: "); tap("Тёмная"); tap("Готово")
        tap("Настройки озвучивания"); tap("Следующая глава автоматически"); tap("Готово")
        waitFor { shared.fontSize == 21f && shared.theme == "dark" && !shared.autoNext }
        press("Назад")

        // The book's own settings, from the reader's menu and the player, leave the shared ones as they are.
        tap("Северный ветер"); tap("Оглавление"); tap("Глава первая")
        Thread.sleep(3000); rule.waitForIdle()
        fun View.dump(d: String = ""): Unit { println(d + this); (this as? ViewGroup)?.children?.forEach { it.dump("$d  ") } }
        println(rule.onRoot().printToString(Int.MAX_VALUE)); println("ERR " + state.error + state.notice + state.busy)
        println("SZ " + shownSize() + " " + book + " " + shared + " " + state.reader?.chapter)
        waitFor { shownSize() == 21f && book == shared }
        tap("Действия"); tap("Настройки чтения"); press("Увеличить: Размер текста"); tap("Готово")
        waitFor { shownSize() == 22f }
        tap("Плеер"); tap("Движок, голос и другие настройки"); press("Увеличить: Скорость")
        waitFor { book.fontSize == 22f && book.speed > 1.05f && !book.autoNext }
        assertEquals(21f to 1f, shared.fontSize to shared.speed)

        // The reset gives the book the shared settings back.
        tap("Вернуть общие настройки этой книге")
        waitFor { book == shared }
        rule.onAllNodes(hasText("Готово")).onLast().performClick(); tap("Готово")
        waitFor { shownSize() == 21f }
    }
}
