/*
 * Wraps an upstream row flow so that each emitted list passes through
 * ObserveVisibleChannelsMapCollector, with the same cleanQuery, before it reaches the downstream
 * collector.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveVisibleChannelsMapFlow(
    private val flow: Flow<List<ChannelFavouriteRow>>,
    private val cleanQuery: String,
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        // The upstream is collected again on every collect call.
        flow.collect(
            ObserveVisibleChannelsMapCollector(
                collector = collector,
                cleanQuery = cleanQuery,
            ),
        )
    }
}
