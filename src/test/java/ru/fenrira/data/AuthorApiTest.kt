/*
 * Checks that parseWork and parseChapter turn the service's JSON into Work and Chapter values, for
 * one fully filled record and for bare ones. Each test builds its JSONObject inline. A record
 * without "id" must throw JSONException rather than get a default.
 */
package ru.fenrira.data

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenrira.domain.BookImage
import ru.fenrira.domain.Chapter

class AuthorApiTest {
    @Test fun parseWorkReadsTheServiceRules() {
        // Author 5 and co-author 6 are confirmed and kept; the unconfirmed second co-author 8 is
        // left out of authors.
        val work = parseWork(JSONObject("""{"id":7,"title":"Книга","authorId":5,"authorFIO":"Автор","authorUserName":"writer",
            "coAuthorId":6,"coAuthorFIO":"Соавтор","coAuthorConfirmed":true,"secondCoAuthorId":8,"secondCoAuthorConfirmed":false,
            "seriesId":0,"seriesOrder":2,"seriesWorkIds":[7,9],"seriesNextWorkId":9,"lastChapterProgress":150,"price":null,
            "enableTTS":false,"originalAuthor":"Оригинал","likeCount":12,"translator":null,"translationRights":2,
            "contests":[{"title":" "},{"title":"Конкурс"}],"litmob":{"title":"Моб"},
            "galleryImages":[{"url":"http://example.com/a.png"},{"imageUrl":"https://author.today/content/g.png","title":"Карта"},"x"],
            "booktrailerVideoUrl":"javascript:alert(1)","linkedWork":{"id":3,"title":"Связанная"}}"""))
        assertEquals(listOf(5, 6), work.authors.map { it.id })
        assertEquals("writer", work.authors[0].userName)
        // A series id of 0 parses as no series at all.
        assertNull(work.seriesId)
        assertEquals(2, work.seriesOrder)
        assertEquals(listOf(7, 9), work.seriesIds)
        assertEquals(9, work.nextWorkId)
        // An out-of-range progress of 150 is held to 1.0.
        assertEquals(1.0, work.lastProgress, 0.0)
        assertNull(work.price)
        assertEquals(false, work.enableTts)
        // originalAuthor is listed twice among the metadata keys but shows once; null keys are skipped.
        assertEquals(listOf("Оригинал", "12", "Конкурс", "Моб"), work.extra.map { it.second }.take(4))
        // The null translator and the blank contest title add no entry, and one more entry follows
        // the four checked.
        assertEquals(5, work.extra.size)
        // Of three gallery items, only the https image on the service's host survives, with its
        // title. The plain-http one on another host and the bare string are dropped.
        assertEquals(listOf(BookImage("https://author.today/content/g.png", "Карта")), work.gallery)
        // A trailer URL with a non-web scheme gives no trailer.
        assertNull(work.trailer)
        assertEquals(3 to "Связанная", work.linkedWork)

        val bare = parseWork(JSONObject("""{"id":1,"price":0,"lastChapterProgress":40}"""))
        assertTrue(bare.authors.isEmpty())
        assertNull(bare.enableTts)
        // A price of 0 stays 0.0, while null means no price.
        assertEquals(0.0, bare.price!!, 0.0)
        assertEquals("None", bare.libraryState)
        assertTrue(bare.extra.isEmpty())
        assertThrows(JSONException::class.java) { parseWork(JSONObject("""{"title":"Без id"}""")) }
    }

    @Test fun parseChapterMapsTheServiceKeys() {
        val chapter = parseChapter(JSONObject("""{"id":11,"workId":1,"title":"Глава","sortOrder":3,"isDraft":true,
            "isAvailable":true,"textLength":1200,"lastModificationTime":"2024-01-01T00:00:00Z"}"""))
        assertEquals(Chapter(11, 1, "Глава", 3, true, true, 1200, "2024-01-01T00:00:00Z"), chapter)
        // Only id is required; the other chapter fields fall back to 0, "" and false.
        assertEquals(Chapter(12, 0, "", 0, false, false, 0, ""), parseChapter(JSONObject("""{"id":12}""")))
        assertThrows(JSONException::class.java) { parseChapter(JSONObject("{}")) }
    }
}
