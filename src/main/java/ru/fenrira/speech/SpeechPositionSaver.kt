/*
 * Stores a speech position for userId when the session matches or the work id is negative, then
 * syncs if asked.
 */
package ru.fenrira.speech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.fenrira.data.PositionEntry
import ru.fenrira.domain.ReaderContent

internal class SpeechPositionSaver(
    private val content: ReaderContent,
    private val controller: AndroidSpeechController,
    private val userId: Int,
    private val entry: PositionEntry,
    private val shouldSync: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (content.work.id < 0 || controller.repo.sessions.read()?.userId == userId) {
            val stored = controller.repo.dao.position(userId, content.work.id, "speech")
            // Writes only when no entry exists or the chapter, chunk or offset differ; a change in
            // any other field alone is not saved.
            if (
                stored == null ||
                stored.chapter != entry.chapter ||
                stored.speechChunk != entry.speechChunk ||
                stored.speechOffset != entry.speechOffset
            ) {
                controller.repo.dao.saveForOwner(entry)
            }
            // Sync runs even when the write was skipped; cancellation propagates rather than
            // falling into the generic catch.
            if (shouldSync) {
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
}
