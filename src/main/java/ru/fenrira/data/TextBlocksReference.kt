package ru.fenrira.data

import ru.fenrira.domain.TextBlock
import ru.fenrira.domain.TextProcessing

/**
 * Function bound to [TextProcessing.blocks] of the given processing.
 */
internal class TextBlocksReference(private val processing: TextProcessing) :
    (String) -> List<TextBlock> {
    /**
     * Each call goes straight to processing.blocks. Nothing is cached here.
     */
    override operator fun invoke(html: String): List<TextBlock> = processing.blocks(html)
}
