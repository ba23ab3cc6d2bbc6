package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.TasteGenomeEngine
import kotlinx.coroutines.flow.FlowCollector

// Emits the MooreMetrics recommendations, falling back to the taste genome engine when there are none
// or when fetching them fails.
internal class RecommendedMoviesFlow(
    private val viewModel: AppViewModel,
    private val rows: List<ChannelFavouriteRow>,
    private val contentType: ChannelContentType
) : suspend (FlowCollector<List<ChannelFavouriteRow>>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        // runCatching catches every Throwable, including cancellation, and turns it into an empty
        // list.
        val mooreRecs: List<ChannelFavouriteRow> = runCatching {
            viewModel.mooreMetrics.getRecommendations(rows, contentType)
        }.getOrDefault(emptyList())

        // One list is emitted per call; an empty engine result is still emitted.
        collector.emit(
            if (mooreRecs.isNotEmpty()) mooreRecs
            else TasteGenomeEngine.getTopRecommendations(rows, viewModel.repository.database)
        )
    }
}
