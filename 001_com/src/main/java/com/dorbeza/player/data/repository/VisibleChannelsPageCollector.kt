/*
 * Converts each emitted page of channel query results into favourite rows, one per element and in
 * the same order, then forwards that list downstream.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelsPage
import kotlinx.coroutines.flow.FlowCollector

class VisibleChannelsPageCollector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>,
) : FlowCollector<List<ObserveChannelsPage>> {
    override suspend fun emit(value: List<ObserveChannelsPage>) {
        downstream.emit(value.map { it.toFavouriteRow() })
    }
}
