/*
 * Saves the reader's block position at once and tries an immediate sync, falling back to syncSoon
 * when that sync fails.
 */
package ru.fenrira.ui

import java.util.concurrent.CancellationException

import ru.fenrira.domain.ReaderContent

internal suspend fun ReaderViewModel.flushPosition(
    content: ReaderContent,
    owner: Int,
    block: Int,
) {
    // Negative work ids are saved whatever the session; other works are saved only while the
    // signed-in user matches owner.
    if (content.work.id < 0 || repo.sessions.read()?.userId == owner) {
        repo.saveRead(content, block)
        // A failed immediate sync is retried later
        try {
            repo.sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            syncSoon()
        }
    }
}
