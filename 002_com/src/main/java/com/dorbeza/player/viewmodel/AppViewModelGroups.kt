/*
 * Streams the group names for the selected playlist and section into a collector, passed through
 * mapGroups with the state. If no playlist is selected, one empty list is emitted.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun AppViewModel.emitGroups(collector: FlowCollector<List<String>>, state: AppUiState) {
    val selectedPlaylistId = state.selectedPlaylistId
    collector.emitAll(
        selectedPlaylistId?.let { playlistId ->
            repository.observeGroups(playlistId, state.contentSection.toChannelContentType()).mapGroups(state)
        } ?: flowOf(emptyList())
    )
}
