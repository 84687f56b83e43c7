package ru.fenrira

import org.junit.Test

class BookmarkTest : AppTest() {
    @Test fun bookmarkIsAddedOpenedAndDeleted() {
        addBook("m.epub", epub("<h1>Пролог</h1>" + (1..6).joinToString("") { "<p>Абзац $it.</p>" }, "<h1>Эпилог</h1><p>Далее.</p>"), "Маяк")
        tap("Читать"); chapter(1); scrollTo(2)
        menu("Добавить закладку"); type("Название или заметка", "У маяка"); exact("Сохранить")
        waitFor { shown("Закладка сохранена") }
        press("Следующая глава"); chapter(2)
        menu("Закладки"); tap("У маяка · Пролог")
        chapter(1); waitFor { state.readBlock == 2 }
        menu("Закладки"); tap("Удалить"); exact("Удалить")
        waitFor { shown("Закладок пока нет") }
    }
}
