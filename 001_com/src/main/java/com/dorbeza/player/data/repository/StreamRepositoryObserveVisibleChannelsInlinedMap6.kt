/*
 * Adapts a flow of ObserveVodEnglishPage lists into a flow of ChannelFavouriteRow lists; each
 * collect subscribes to the upstream, and the Map6 collector converts every emitted list before
 * the caller receives it.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveVodEnglishPage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap6(
    private val upstream: Flow<List<ObserveVodEnglishPage>>
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(
        collector: FlowCollector<List<ChannelFavouriteRow>>
    ) = upstream.collect(StreamRepositoryObserveVisibleChannelsInlinedMap6Collector(collector))
}
