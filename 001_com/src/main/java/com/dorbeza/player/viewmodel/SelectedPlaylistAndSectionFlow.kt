/*
 * Wraps a UI state flow and turns each state into a pair of its selected playlist id and content
 * section.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedPlaylistAndSectionFlow(private val source: Flow<AppUiState>) : Flow<Pair<Long?, ContentSection>> {

    override suspend fun collect(collector: FlowCollector<Pair<Long?, ContentSection>>) {
        source.collect {
            // Every state is forwarded, even when the pair matches the previous one.
            collector.emit(it.selectedPlaylistId to it.contentSection)
        }
    }
}
