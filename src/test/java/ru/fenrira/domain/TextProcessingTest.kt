/*
 * Tests TextProcessing: splitting chapter HTML into top-level TextBlocks, finding footnote text by
 * anchor id, saving a reading place as JSON anchors and restoring it after edits, and mapping a
 * progress fraction to a block index.
 */
package ru.fenrira.domain

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextProcessingTest {
    @Test fun blocksAreTopLevelWithImagesOnTheirOwn() {
        val blocks = TextProcessing.blocks(
            """<h2 id="t">Глава</h2><p>Один <b>два</b></p><blockquote><p>Цитата</p><p>ещё</p></blockquote>
            <p>Текст<img src="/content/a.png"></p><img src="http://example.com/b.png" alt="Карта">
            <script>alert(1)</script><ul><li>пункт</li></ul>"""
        )
        // Blocks without an id are named block-N by position. The image inside block 3 becomes its
        // own block right after it. The script takes no number, so the list is block-5, not
        // block-6.
        assertEquals(
            listOf("t", "block-1", "block-2", "block-3", "block-3-image-0", "block-4", "block-5"),
            blocks.map { it.id },
        )
        assertEquals(listOf("h2", "p", "blockquote", "p", "img", "img", "li"), blocks.map { it.kind })
        assertEquals("Цитата ещё", blocks[2].text)
        assertFalse(blocks[3].html.contains("<img"))
        // A relative src becomes an absolute https address, while the http image keeps no image
        // address. The alt text, or else a default caption, becomes the block text.
        assertEquals("https://author.today/content/a.png", blocks[4].image)
        assertEquals("Иллюстрация", blocks[4].text)
        assertEquals("Карта", blocks[5].text)
        assertNull(blocks[5].image)
        assertTrue(blocks.none { "alert" in it.text || "alert" in it.html })
        // Text without tags becomes a single block-0, and blank input gives no blocks.
        assertEquals(listOf(TextBlock("block-0", "Просто текст")), TextProcessing.blocks("Просто текст"))
        assertTrue(TextProcessing.blocks(" ").isEmpty())
    }

    @Test fun footnoteIsFoundByBlockIdOrAnchorInside() {
        val blocks = TextProcessing.blocks(
            """<p>Текст<a href="#n1">1</a></p><aside id="n1"><p>Сноска</p></aside>
            <p>Родитель <a id="n3"></a></p><p><span id="n4">Внутри</span> абзаца</p>"""
        )
        // n1 matches a block's own id. n3 is an empty anchor, so its parent paragraph's trimmed
        // text is used. n4's span has text of its own.
        assertEquals("Сноска", TextProcessing.footnote(blocks, "n1"))
        assertEquals("Родитель", TextProcessing.footnote(blocks, "n3"))
        assertEquals("Внутри", TextProcessing.footnote(blocks, "n4"))
        assertNull(TextProcessing.footnote(blocks, "missing"))
        assertNull(TextProcessing.footnote(blocks, ""))
        // The first block holding the anchor decides, even when its note is blank.
        val blank = listOf(TextBlock("a", "x", html = "<p id=\"n5\"> </p>"), TextBlock("n5", "Поздно"))
        assertNull(TextProcessing.footnote(blank, "n5"))
    }

    @Test fun restoreBlockFollowsAnchorsAfterEdits() {
        val base = (0 until 10).map { TextBlock("b$it", "Абзац номер $it") }
        val anchors = TextProcessing.anchors(base, 5)
        // Anchors cover up to two blocks on either side of the saved one: five around index 5, but
        // only indices 7 to 9 at the end.
        assertEquals(5, JSONArray(anchors).length())
        assertEquals(3, JSONArray(TextProcessing.anchors(base, 9)).length())
        assertEquals(5, TextProcessing.restoreBlock(base, anchors))
        // Two paragraphs inserted before and the saved one itself rewritten: its neighbours find it.
        val edited = listOf(TextBlock("x", "Новый"), TextBlock("y", "Ещё новый")) +
            base.mapIndexed { i, b -> if (i == 5) b.copy(text = "Исправленный абзац") else b }
        // After two insertions the saved block sits at 7. Its unchanged neighbours still match, so
        // it is found even though its own text changed.
        assertEquals(7, TextProcessing.restoreBlock(edited, anchors))
        // A repeated separator matches in many places; the best-aligned candidate wins.
        val repeated = listOf("a", "* * *", "b", "* * *", "c", "* * *", "d").map { TextBlock(it, it) }
        assertEquals(3, TextProcessing.restoreBlock(repeated, TextProcessing.anchors(repeated, 3)))
        // Anchors that cannot be parsed, or are empty, fall back to the first block.
        assertEquals(0, TextProcessing.restoreBlock(base, "not json"))
        assertEquals(0, TextProcessing.restoreBlock(base, ""))
    }

    @Test fun blockAtFractionPicksTheBlockWhoseEndPassesTheTarget() {
        val blocks = listOf(TextBlock("a", "x".repeat(100)), TextBlock("b", "y".repeat(300)), TextBlock("c", "z".repeat(600)))
        // Block ends fall at 100, 400 and 1000 of 1000 chars. A target of 100 is only reached by
        // a's end, so 0.1 picks b. Targets at or past the end give the last block, those below
        // zero the first, and an empty list gives 0.
        assertEquals(0, TextProcessing.blockAtFraction(blocks, 0.0))
        assertEquals(1, TextProcessing.blockAtFraction(blocks, 0.1))
        assertEquals(2, TextProcessing.blockAtFraction(blocks, 1.0))
        assertEquals(2, TextProcessing.blockAtFraction(blocks, 7.0))
        assertEquals(0, TextProcessing.blockAtFraction(blocks, -1.0))
        assertEquals(0, TextProcessing.blockAtFraction(emptyList(), 0.5))
    }
}
