/*
 * Maps one UI state to the repository's list of visible channels, passing the state's filters
 * through as arguments.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Switches to the visible channels of the selected playlist; emits an empty list while no playlist is selected.
 */
internal class VisibleChannelsTransform(private val viewModel: AppViewModel) {

    suspend operator fun invoke(collector: FlowCollector<List<ChannelFavouriteRow>>, value: AppUiState) {
        val flow: Flow<List<ChannelFavouriteRow>> =
            if (value.selectedPlaylistId == null) {
                flowOf(emptyList())
            } else {
                // The null check above lets the playlist id be passed as non-null. The final flag
                // is true only for the SPORT section.
                viewModel.repository.observeVisibleChannels(
                    value.selectedPlaylistId,
                    value.contentSection.toChannelContentType(),
                    value.selectedGroup,
                    value.selectedPlaylistGroups,
                    value.query,
                    value.contentSection == ContentSection.SPORT,
                )
            }
        // Returns only after the chosen flow completes, so every list sent downstream comes from
        // this one state.
        collector.emitAll(flow)
    }
}
