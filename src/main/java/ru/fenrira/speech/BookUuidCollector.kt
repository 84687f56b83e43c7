/*
 * Passes each state's book uuid downstream, emitting an empty string when content, work or uuid is
 * null.
 */
package ru.fenrira.speech

import kotlinx.coroutines.flow.FlowCollector

internal class BookUuidCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<SpeechState> {
    override suspend fun emit(value: SpeechState) {
        downstream.emit(value.content?.work?.bookUuid.orEmpty())
    }
}
