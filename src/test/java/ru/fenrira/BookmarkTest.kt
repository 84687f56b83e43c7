/*
 * Adds a bookmark at the paragraph that has accessibility focus, opens it from another chapter,
 * then deletes it after confirming.
 */
package ru.fenrira

import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h760dp")
class BookmarkTest : AppTest() {
    @Test fun bookmarkIsAddedOpenedAndDeleted() {
        // The chapter fits the screen, so the place is the paragraph a screen reader's focus is on.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).apply { setEnabled(true); setTouchExplorationEnabled(true) }
        addBook("m.epub", epub("<h1>Пролог</h1>" + (1..3).joinToString("") { "<p>Абзац $it.</p>" }, "<h1>Эпилог</h1><p>Далее.</p>"), "Маяк")
        tap("Читать")
        // Takes the view at index 3 under the text's first child; once it is focused, the reader's
        // place must become block 2.
        val paragraph = (chapter(1).textScroll.getChildAt(0) as ViewGroup).getChildAt(3)
        rule.waitForIdle(); paragraph.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        waitFor { state.readBlock == 2 }
        menu("Добавить закладку"); type("Название или заметка", "У маяка"); exact("Сохранить")
        waitFor { shown("Закладка сохранена") }
        press("Следующая глава"); chapter(2)
        // A bookmark's row reads its note, a dot and its chapter's title.
        menu("Закладки"); tap("У маяка · Пролог")
        chapter(1); waitFor { state.readBlock == 2 }
        // The first Удалить is the row's; exact then picks the last one, the confirming dialog's
        // button.
        menu("Закладки"); tap("Удалить"); exact("Удалить")
        waitFor { shown("Закладок пока нет") }
    }
}
