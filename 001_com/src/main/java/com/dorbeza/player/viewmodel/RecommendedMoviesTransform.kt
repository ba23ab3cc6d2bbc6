package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Recommendations are only built for movie and series rows; anything else yields an empty list.
 */
// Passes the rows through unchanged; the second value only triggers a new emission.
internal class RecommendedMoviesTransform(private val viewModel: AppViewModel) : suspend (List<ChannelFavouriteRow>, Int) -> List<ChannelFavouriteRow> {
    override suspend fun invoke(rows: List<ChannelFavouriteRow>, trigger: Int): List<ChannelFavouriteRow> {
        // The same list instance is returned with no copy, so any change to it reaches every
        // collector.
        return rows
    }

    suspend operator fun invoke(collector: FlowCollector<List<ChannelFavouriteRow>>, value: List<ChannelFavouriteRow>) {
        collector.emitAll(
            when {
                // Checked first so first() below never throws on an empty list.
                value.isEmpty() -> flowOf(emptyList())
                else -> {
                    // The first row's type decides for the whole list; later rows are never
                    // checked.
                    val type = value.first().contentType
                    if (type == ChannelContentType.MOVIE || type == ChannelContentType.SERIES) {
                        flow(RecommendedMoviesFlow(viewModel, value, type))
                    } else {
                        flowOf(emptyList())
                    }
                }
            },
        )
    }
}
