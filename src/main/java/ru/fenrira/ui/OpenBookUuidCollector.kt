/*
 * Turns each UiState into the open book's uuid for the downstream collector.
 */
package ru.fenrira.ui

import kotlinx.coroutines.flow.FlowCollector

class OpenBookUuidCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        // Reader work wins over the selection; a null at any step yields an empty string.
        downstream.emit(((value.reader?.work ?: value.selected)?.bookUuid).orEmpty())
    }
}
