package ru.fenrira

import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.fenrira.ui.ChapterView

class SettingsTest : AppTest() {
    private val shared get() = vm.settings.value
    private val book get() = vm.bookSettings.value

    /** A stepper of a value in the open settings dialog, known by its description. */
    private fun press(description: String) { rule.onNode(hasContentDescription(description) and hasAnyAncestor(isDialog())).performScrollTo().performClick(); rule.waitForIdle() }

    /** The text size of the chapter's first block in the reader (after the chapter's title). */
    private fun shownSize() = rule.activity.window.decorView.all<ChapterView>().firstOrNull()?.all<TextView>()?.getOrNull(1)?.textSize

    @Test fun sharedAndPerBookSettingsAndTheirReset() {
        signIn()
        // Shared reading and audio settings from the settings screen.
        tap("Настройки"); tap("Настройки чтения")
        press("Увеличить: Размер текста"); tap("Тема: "); tap("Тёмная"); tap("Готово")
        tap("Настройки озвучивания"); tap("Следующая глава автоматически"); tap("Готово")
        waitFor { shared.fontSize == 21f && shared.theme == "dark" && !shared.autoNext }
        back()

        // The book's own settings, from the reader's menu and the player, leave the shared ones as they are.
        tap("Северный ветер"); tap("Оглавление"); tap("Глава вторая")
        waitFor { shownSize() == 21f && book == shared }
        tap("Действия"); tap("Настройки чтения"); press("Увеличить: Размер текста"); tap("Готово")
        waitFor { shownSize() == 22f }
        tap("Плеер"); tap("Движок, голос и другие настройки"); press("Увеличить: Скорость")
        waitFor { book.fontSize == 22f && book.speed > 1.05f && !book.autoNext }
        assertEquals(21f to 1f, shared.fontSize to shared.speed)

        // The reset gives the book the shared settings back.
        tap("Вернуть общие настройки этой книге")
        waitFor { book == shared }
        rule.onNode(hasText("Готово") and hasAnyAncestor(isDialog())).performClick(); tap("Готово")
        waitFor { shownSize() == 21f }
    }
}
