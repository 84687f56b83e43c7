package ru.fenrira.domain

import java.text.BreakIterator
import java.util.Locale

/**
 * Splits text blocks into sentence-based speech chunks of at most
 * maxLength characters. Offsets stay in block-text coordinates.
 */
object SpeechText {
    fun split(blocks: List<String>, maxLength: Int): List<SpeechChunk> {
        // At least 2 so that backing off a split surrogate still advances; with 1, end could equal
        // start and loop forever.
        require(maxLength >= 2)
        return blocks.flatMapIndexed { blockIndex, block ->
            val iterator = BreakIterator.getSentenceInstance(Locale.forLanguageTag("ru"))
            iterator.setText(block)
            buildList {
                var segmentStart = iterator.first()
                var segmentEnd = iterator.next()
                while (segmentEnd != BreakIterator.DONE) {
                    var start = segmentStart
                    while (start < segmentEnd) {
                        // Over-long sentences are cut into pieces; 250 units at maxLength 100 give
                        // 100, 100, 50.
                        var end = minOf(start + maxLength, segmentEnd)
                        // Lengths count UTF-16 units. Never cut a surrogate pair,
                        // but never exceed maxLength either.
                        if (end < segmentEnd && block[end - 1].isHighSurrogate()) end -= 1
                        val text = block.substring(start, end)
                        // Blank pieces are skipped, but start still advances so later offsets stay
                        // exact.
                        if (text.isNotBlank()) add(SpeechChunk(blockIndex, start, text))
                        start = end
                    }
                    segmentStart = segmentEnd
                    segmentEnd = iterator.next()
                }
            }
        }
    }
}
