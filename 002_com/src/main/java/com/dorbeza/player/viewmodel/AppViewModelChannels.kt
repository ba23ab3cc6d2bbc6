/*
 * Streams the channel rows visible for the given UI state into a collector, filtered by the
 * state's playlist, section, groups and query.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun AppViewModel.emitChannels(collector: FlowCollector<List<ChannelFavouriteRow>>, state: AppUiState) {
    val selectedPlaylistId = state.selectedPlaylistId
    // If no playlist is selected, one empty list is emitted. The final flag is true only for the
    // sport section.
    collector.emitAll(
        selectedPlaylistId?.let { playlistId ->
            repository.observeVisibleChannels(
                playlistId,
                state.contentSection.toChannelContentType(),
                state.selectedGroup,
                state.selectedPlaylistGroups,
                state.query,
                state.contentSection == ContentSection.SPORT
            ).mapChannels(state)
        } ?: flowOf(emptyList())
    )
}
