/*
 * Covers the first start without an account: the empty library, the sign-in form, a book shared in
 * from another app and the theme setting. addLocalBook is used by other tests too; background
 * renders the window and samples one pixel to tell the dark theme from the light one.
 */
package ru.fenrira

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Another app shares a TXT book with MainActivity (ImportTest's share) and the user confirms its import. */
fun AppTest.addLocalBook(title: String) {
    share(Intent.ACTION_SEND, "$title.txt" to "Первая строка книги.\n\nВторая строка.".toByteArray())
    exact("Добавить")
    // Returns only when the import has ended and the title is listed, so callers can open the book
    // at once.
    waitFor { !state.importing && state.library.any { it.title == title } }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-night")
class StartTest : AppTest() {
    /** The colour the screen draws near its bottom edge, below the library's rows. */
    private fun background(): Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Real pixels come from the draw only because the class runs in native graphics mode.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height - 20)
    }

    @Test fun opensLibraryWithLocalBooksAndSignInFormAndFollowsTheTheme() {
        waitFor { shown("В библиотеке пока нет книг") }
        assertTrue(shown("Вход в Author.Today")); assertFalse(state.signedIn)
        addLocalBook("Тихий дом")
        assertTrue(shown("Своя книга TXT") && shown("Вход в Author.Today"))
        val dark = 0xFF151815.toInt(); val light = 0xFFF9FAF5.toInt()
        assertEquals(dark, background()) // "Системная" follows the system's night mode
        tap("Настройки"); tap("Настройки чтения"); tap("Тема: Системная"); exact("Светлая"); tap("Готово")
        // Polled, since the chosen theme reaches the drawn screen only after the UI recomposes.
        waitFor { background() == light }
        tap("Настройки чтения"); tap("Тема: Светлая"); exact("Тёмная"); tap("Готово")
        waitFor { background() == dark }
    }
}
