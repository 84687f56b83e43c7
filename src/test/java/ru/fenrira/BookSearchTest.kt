/*
 * Searches the text of an added two-chapter EPUB from the reader menu and opens the single hit,
 * which is in the second chapter.
 */
package ru.fenrira

import org.junit.Assert.assertEquals
import org.junit.Test

class BookSearchTest : AppTest() {
    @Test fun findsTextAndOpensTheHit() {
        addBook("m.epub", epub("<h1>Пролог</h1><p>Начало.</p>", "<h1>Эпилог</h1><p>Далее.</p><p>Свет маяка погас.</p>"), "Маяк")
        tap("Читать"); chapter(1)
        menu("Поиск по тексту"); type("Слово или фраза", "маяка"); tap("Найти")
        waitFor { shown("Проверено 2 из 2 разделов. Найдено: 1.") }
        // A hit is labelled by its chapter title and the matching paragraph.
        tap("Эпилог: Свет маяка погас.")
        chapter(2); assertEquals(2, state.readBlock)
    }
}
