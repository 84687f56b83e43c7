/*
 * Flow of open-book uuids, one per upstream UiState, with repeated values passed through
 * unfiltered.
 */
package ru.fenrira.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpenBookUuidFlow(
    private val upstream: Flow<UiState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call subscribes to upstream again, wrapping the caller's collector.
        upstream.collect(OpenBookUuidCollector(collector))
    }
}
