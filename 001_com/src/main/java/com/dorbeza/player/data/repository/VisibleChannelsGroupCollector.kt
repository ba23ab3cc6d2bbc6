/*
 * Adapts a downstream collector of favourite rows so that it can receive single-group query
 * results, mapping each list element with toFavouriteRow.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelsForGroup
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsGroupCollector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>,
) : FlowCollector<List<ObserveChannelsForGroup>> {
    override suspend fun emit(value: List<ObserveChannelsForGroup>) {
        // map keeps the list's size and order.
        downstream.emit(value.map { it.toFavouriteRow() })
    }
}
