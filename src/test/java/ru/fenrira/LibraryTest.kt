/*
 * Runs the app over a book service whose library pages can be made to fail, and checks the library
 * through an expired session, an offline refresh, search, the shelf filter and a session that ends
 * with a book open. FlakyServiceApp builds a repository whose gateway passes every call to
 * AuthorApi except libraryPage, which throws IOException while down is set; the test switches down
 * between refreshes.
 */
package ru.fenrira

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ru.fenrira.data.AuthorApi
import ru.fenrira.data.AuthorGateway
import ru.fenrira.data.ReaderDao
import ru.fenrira.data.ReaderRepository
import ru.fenrira.data.SessionStore

/** The app over the real book service, whose library pages fail (as without a network) while [down] is set. */
class FlakyServiceApp : ReaderApp() {
    var down = false
    override fun createRepository(sessions: SessionStore, dao: ReaderDao) = AuthorApi(sessions).let { api ->
        ReaderRepository(object : AuthorGateway by api {
            // Kotlin's delegation by api forwards all other gateway calls unchanged, so only the
            // page load depends on down, read afresh on each call.
            override suspend fun libraryPage(page: Int) = if (down) throw IOException("нет сети") else api.libraryPage(page)
        }, sessions, dao)
    }
}

@Config(application = FlakyServiceApp::class, qualifiers = "w360dp-h760dp")
class LibraryTest : AppTest() {
    @Test fun remoteAndLocalWorksRefreshCacheExpiredSessionSearchAndFilter() {
        signIn("brief", "brief-pass")
        waitFor { shown("Летопись гавани") }
        Thread.sleep(5_500) // brief's token lives 5 s
        refresh()
        waitFor { shown("Сессия AT истекла") }
        assertTrue(!state.signedIn && shown("Вход в Author.Today") && !shown("Летопись гавани"))
        signIn()
        // After the new sign-in the library is expected to hold 28 works from the service; the
        // local book then makes 29.
        waitFor { state.library.size == 28 }
        addLocalBook("Тихий дом")
        assertEquals(29, state.library.size)
        (app as FlakyServiceApp).down = true
        refresh()
        // With the pages failing, the refresh keeps all 29 works already held and says the saved
        // library is shown, rather than emptying the list.
        assertTrue(shown("показана сохранённая библиотека"))
        assertEquals(29, state.library.size)
        (app as FlakyServiceApp).down = false
        refresh()
        assertFalse(shown("показана сохранённая библиотека"))
        type("Поиск в библиотеке", "ветер")
        waitFor { shown("Северный ветер") && shown("Южный ветер") && !shown("Тихий дом") }
        type("Поиск в библиотеке", "нет такой книги")
        waitFor { shown("Ничего не найдено") }
        type("Поиск в библиотеке", "")
        tap("Показывать: Все"); exact("Прочитано")
        waitFor { shown("Летопись гавани") && !shown("Северный ветер") && !shown("Тихий дом") }
    }

    @Test fun sessionEndingWhileABookIsOpenLeavesItsCard() {
        signIn("brief", "brief-pass")
        tap("Летопись гавани"); tap("Оглавление")
        Thread.sleep(5_500)
        tap("Записи")
        waitFor { !state.signedIn }
        repeat(2) { back() }
        waitFor { shown("Загрузка…") }
    }
}
