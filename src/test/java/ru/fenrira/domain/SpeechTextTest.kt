/*
 * Tests SpeechText.split, which cuts blocks into chunks within a length limit, each tagged with
 * its block index and start offset. The wrapper checks both on every chunk.
 */
package ru.fenrira.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeechTextTest {
    private fun split(blocks: List<String>, max: Int) = SpeechText.split(blocks, max).onEach { chunk ->
        // Offsets stay in block-text coordinates and no chunk is longer than the limit.
        assertEquals(chunk.text, blocks[chunk.block].substring(chunk.start, chunk.start + chunk.text.length))
        assertTrue(chunk.text.length <= max)
    }

    @Test fun sentencesBecomeChunksAndEmptyBlocksNone() {
        val chunks = split(listOf("Привет. Как дела?", "", "Один."), 100)
        // The empty block at index 1 gives no chunk. The second sentence starts at 8, after the
        // space. Chunks may keep trailing spaces, which trim hides here.
        assertEquals(listOf(Triple(0, 0, "Привет."), Triple(0, 8, "Как дела?"), Triple(2, 0, "Один.")),
            chunks.map { Triple(it.block, it.start, it.text.trim()) })
    }

    @Test fun longSentencesAreCutWithoutSplittingPairsOrKeepingBlanks() {
        assertEquals(listOf(0, 100, 200), split(listOf("а".repeat(250)), 100).map { it.start })
        val emoji = "a".repeat(99) + "\uD83D\uDE00" + "b"
        // A cut at 100 would split the surrogate pair, so the first chunk stops at 99 and the pair
        // opens the next one.
        assertEquals(listOf("a".repeat(99), "\uD83D\uDE00b"), split(listOf(emoji), 100).map { it.text })
        // The run of spaces from 10 to 20 forms no chunk of its own.
        assertEquals(listOf(0, 20), split(listOf("а".repeat(10) + " ".repeat(10) + "б"), 10).map { it.start })
        assertThrows(IllegalArgumentException::class.java) { SpeechText.split(listOf("a"), 1) }
    }
}
