/*
 * Exposes an upstream flow of channel rows narrowed to sports entries; each collect routes every
 * emission through the Map7 collector's filter.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap7(
    private val upstream: Flow<List<ChannelFavouriteRow>>
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(
        collector: FlowCollector<List<ChannelFavouriteRow>>
    ) = upstream.collect(StreamRepositoryObserveVisibleChannelsInlinedMap7Collector(collector))
}
