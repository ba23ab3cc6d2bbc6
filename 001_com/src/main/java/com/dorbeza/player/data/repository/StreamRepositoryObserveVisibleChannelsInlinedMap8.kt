/*
 * Wraps an upstream flow of channel rows and hands cleanQuery to a new Map8 collector on every
 * collect, so one fixed query shapes each emitted list.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap8(
    private val upstream: Flow<List<ChannelFavouriteRow>>,
    private val cleanQuery: String
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(
        collector: FlowCollector<List<ChannelFavouriteRow>>
    ) = upstream.collect(StreamRepositoryObserveVisibleChannelsInlinedMap8Collector(collector, cleanQuery))
}
