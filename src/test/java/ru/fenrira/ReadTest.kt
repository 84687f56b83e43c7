package ru.fenrira

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import ru.fenrira.data.PositionEntry
import ru.fenrira.domain.TextBlock
import ru.fenrira.domain.TextProcessing
import ru.fenrira.ui.ChapterView

fun View.tree(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>().toList()

/** The reader's chapter (an Android view inside Compose) once chapter [id] is shown. */
fun AppTest.chapter(id: Int? = null): ChapterView {
    waitFor { state.reader?.chapter?.id?.let { id == null || it == id } == true && rule.activity.window.decorView.all<ChapterView>().isNotEmpty() }
    return rule.activity.window.decorView.all<ChapterView>().single()
}

/** Scrolls the chapter to block [index] (text blocks before any image) and lets the save delay pass. */
fun AppTest.scrollTo(index: Int) {
    chapter().textScroll.apply { scrollTo(0, (getChildAt(0) as ViewGroup).getChildAt(index + 1).top) }
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); rule.waitForIdle()
}

/** Presses the chapter's navigation button starting with [label]. */
fun AppTest.press(label: String) { chapter().all<Button>().first { it.text.startsWith(label) }.performClick(); rule.waitForIdle() }

fun AppTest.menu(item: String) { tap("Действия"); tap(item) }

fun AppTest.back() { rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle() }

fun AppTest.place() = runBlocking { app.repository.dao.position(app.repository.user(), state.reader!!.work.id, "read") }

/** A short screen, so that a chapter of a few blocks scrolls. */
@Config(qualifiers = "h360dp")
class ReadTest : AppTest() {
    @Test fun readsAServiceBook() {
        signIn(); book("Северный ветер"); waitFor { state.selected?.lastChapterId != null }
        val server = state.selected!!
        // The server's place: its chapter at its fraction.
        tap("Продолжить чтение"); chapter(server.lastChapterId)
        assertEquals(TextProcessing.blockAtFraction(state.reader!!.blocks, server.lastProgress), state.readBlock)
        // Scrolling saves the place, which the next open restores.
        val moved = if (state.readBlock == 1) 0 else 1
        scrollTo(moved)
        waitFor { place()?.block == moved }
        back(); tap("Продолжить чтение"); chapter(server.lastChapterId)
        waitFor { state.readBlock == moved }
        // Table of contents, the footnote and the image of chapter 11.
        back(); tap("Оглавление"); tap("Глава первая. Рассвет")
        val seen = mutableMapOf<Int, List<TextBlock>>(11 to chapter(11).let { state.reader!!.blocks })
        val note = chapter().all<TextView>().first { (it.text as? Spanned)?.getSpans(0, it.text.length, ClickableSpan::class.java)?.isNotEmpty() == true }
        (note.text as Spanned).getSpans(0, note.text.length, ClickableSpan::class.java).single().onClick(note)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("стариком"))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        assertEquals(1, chapter().all<ImageView>().size)
        // Next and previous chapter, the chapter marked read, then the next book of the series.
        press("Следующая глава"); chapter(12); seen[12] = state.reader!!.blocks
        press("Предыдущая глава"); chapter(11)
        press("Следующая глава"); chapter(12); press("Следующая глава"); chapter(13)
        menu("Отметить главу прочитанной")
        waitFor { place()?.let { it.chapter == 13 && it.fraction == 1.0 } == true }
        // A scroll that keeps the same block on top leaves the chapter read.
        chapter().textScroll.scrollBy(0, 1); ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); rule.waitForIdle()
        assertEquals(1.0, place()!!.fraction, 0.0)
        press("Следующая книга: Южный ветер"); waitFor { state.reader?.work?.id == 2 }
        // A place kept on this device, saved before the chapter's text changed, against the server's place.
        val local = if (server.lastChapterId == 11) 12 else 11
        runBlocking { app.repository.dao.save(PositionEntry(app.repository.user(), 1, "read", local, 1, 0.5, 1_000, "old", anchors = TextProcessing.anchors(seen[local]!!, 1))) }
        repeat(3) { back() }; book("Северный ветер"); tap("Продолжить чтение")
        exact("На этом устройстве"); chapter(local)
        waitFor { shown("Текст главы обновлён") }
        assertEquals(1, state.readBlock)
        back(); tap("Продолжить чтение"); exact("На Author.Today"); chapter(server.lastChapterId)
    }

    @Test fun followsALinkInsideTheBookAndBack() {
        addBook("m.epub", epub("<h1>Пролог</h1><p>Начало.</p><p>См. <a href=\"p1.xhtml#far\">дальше</a>.</p>",
            "<h1>Эпилог</h1><p>Далее.</p><p id=\"far\">Цель ссылки.</p>"), "Маяк")
        tap("Читать"); chapter(1); scrollTo(1)
        val link = chapter().all<TextView>().first { it.text.contains("дальше") }
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        chapter(2); assertEquals(2, state.readBlock)
        menu("Вернуться к чтению"); chapter(1)
        waitFor { state.readBlock == 1 && !state.canReturn }
    }
}
