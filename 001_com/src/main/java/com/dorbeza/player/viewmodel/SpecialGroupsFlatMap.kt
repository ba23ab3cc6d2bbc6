/*
 * Derives the ordered group names for the selected playlist and section from UI state, reordering
 * each list the repository emits according to the section.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class SpecialGroupsFlatMap(private val viewModel: AppViewModel) :
    suspend (FlowCollector<List<String>>, AppUiState) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<String>>, state: AppUiState) {
        val playlistId = state.selectedPlaylistId
        val flow: Flow<List<String>> = if (playlistId == null) {
            // With no playlist selected there is nothing to query, so one empty list is emitted.
            flowOf(emptyList<String>())
        } else {
            viewModel.repository.observeGroups(playlistId, state.contentSection.toChannelContentType()).map { list ->
                when (state.contentSection) {
                    // Lowercase keys place "action" beside "Action" rather than after all
                    // uppercase names.
                    ContentSection.CHANNELS -> list.sortedWith(compareBy { it.lowercase() })
                    // When only collections are shown, non-collection groups are dropped and the
                    // rest are ordered by their heading.
                    ContentSection.MOVIES -> if (state.movieCollectionsOnly)
                        list.filter { isMovieCollectionGroup(it) }.sortedWith(compareBy { groupHeading(it).lowercase() })
                    else
                            list.sortedWith(movieGroupComparator)
                    ContentSection.WEB_SERIES -> list.filter { isWebSeriesCollectionGroup(it) }
                            .sortedWith(webSeriesGroupComparator)
                }
            }
        }
        collector.emitAll(flow)
    }
}
