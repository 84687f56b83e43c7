/*
 * Debounced position save that waits half a second, then saves the block and schedules a sync
 * instead of syncing immediately.
 */
package ru.fenrira.ui

import kotlinx.coroutines.delay

import ru.fenrira.domain.ReaderContent

internal suspend fun ReaderViewModel.savePosition(
    content: ReaderContent,
    owner: Int,
    block: Int,
) {
    // If the coroutine is cancelled during this delay, nothing is saved.
    delay(500)
    if (content.work.id < 0 || repo.sessions.read()?.userId == owner) {
        repo.saveRead(content, block)
        syncSoon()
    }
}
