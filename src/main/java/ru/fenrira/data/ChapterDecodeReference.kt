package ru.fenrira.data

import ru.fenrira.domain.ChapterDecoder
import ru.fenrira.domain.ChapterPayload

/**
 * Function bound to [ChapterDecoder.decode] of the given decoder.
 */
internal class ChapterDecodeReference(private val decoder: ChapterDecoder) :
    (ChapterPayload, Int?) -> String {
    /**
     * userId is passed through unchanged, null included, so decode alone decides its meaning.
     */
    override fun invoke(payload: ChapterPayload, userId: Int?): String =
        decoder.decode(payload, userId)
}
