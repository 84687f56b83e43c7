/*
 * Maps the saved anchors of a local position entry back to a block index in the content.
 */
package ru.fenrira.ui

import ru.fenrira.data.PositionEntry
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.TextProcessing

internal fun restoredBlock(
    content: ReaderContent,
    local: PositionEntry?,
): Int =
    TextProcessing.restoreBlock(content.blocks, local!!.anchors)
