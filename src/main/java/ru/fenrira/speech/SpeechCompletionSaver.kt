/*
 * Writes a completed speech position that points at the end of the last chunk, then attempts a
 * sync.
 */
package ru.fenrira.speech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.fenrira.data.PositionEntry
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.SpeechChunk
import ru.fenrira.domain.TextProcessing

internal class SpeechCompletionSaver(
    private val content: ReaderContent,
    private val controller: AndroidSpeechController,
    private val userId: Int,
    private val last: SpeechChunk,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A negative work id skips the session check; otherwise a null session, or a session for
        // another user, writes nothing.
        if (content.work.id < 0 || controller.repo.sessions.read()?.userId == userId) {
            controller.repo.dao.saveForOwner(
                PositionEntry(
                    user = userId,
                    work = content.work.id,
                    kind = "speech",
                    chapter = content.chapter.id,
                    block = last.block,
                    fraction = 1.0,
                    updated = System.currentTimeMillis(),
                    revision = content.chapter.revision,
                    dirty = content.work.id >= 0,
                    speechChunk = controller.chunks.lastIndex,
                    speechOffset = last.text.length,
                    anchors = TextProcessing.anchors(content.blocks, last.block),
                ),
            )
            // Cancellation is rethrown before the generic catch so the coroutine still stops, and
            // the saved entry stays whatever sync does.
            try {
                controller.repo.sync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Sync failures are ignored.
            }
        }
    }
}
