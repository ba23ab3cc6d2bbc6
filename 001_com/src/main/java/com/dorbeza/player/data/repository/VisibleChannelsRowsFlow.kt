/*
 * Wraps an upstream flow of channel rows together with a fixed search plan; each collect call
 * subscribes to upstream and gives the same plan to a new rows collector.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsRowsFlow(
    private val upstream: Flow<List<ObserveChannelsRows>>,
    private val plan: VodSearchPlan,
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        upstream.collect(VisibleChannelsRowsCollector(collector, plan))
    }
}
