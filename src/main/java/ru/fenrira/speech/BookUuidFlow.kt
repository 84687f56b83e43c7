/*
 * Flow of book uuids: each collect call collects the state source again, wrapping its collector in
 * BookUuidCollector.
 */
package ru.fenrira.speech

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookUuidFlow(
    private val source: Flow<SpeechState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(BookUuidCollector(collector))
    }
}
