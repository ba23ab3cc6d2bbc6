/*
 * Wraps an upstream flow of channel rows; every collect call collects the upstream anew, passing
 * each list through a StreamRepositoryObserveVisibleChannelsInlinedMap5Collector built around the
 * caller's collector.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap5(
    private val upstream: Flow<List<ChannelFavouriteRow>>
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(
        collector: FlowCollector<List<ChannelFavouriteRow>>
    ) = upstream.collect(StreamRepositoryObserveVisibleChannelsInlinedMap5Collector(collector))
}
