/*
 * Wraps a single-group query flow as a flow of favourite rows; each collect call subscribes to
 * upstream once, through a new converting collector around the caller's collector.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelsForGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsGroupFlow(
    private val upstream: Flow<List<ObserveChannelsForGroup>>,
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        upstream.collect(VisibleChannelsGroupCollector(collector))
    }
}
