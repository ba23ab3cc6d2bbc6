/*
 * Does the same element-by-element conversion as the single-group collector, but for multi-group
 * query results; the forwarded list keeps the size and order of the input.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelsForGroups
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsGroupsCollector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>,
) : FlowCollector<List<ObserveChannelsForGroups>> {
    override suspend fun emit(value: List<ObserveChannelsForGroups>) {
        downstream.emit(value.map { it.toFavouriteRow() })
    }
}
