/*
 * Maps each upstream list of favourite-channel query rows to ChannelFavouriteRow values through
 * toFavouriteRow and emits one mapped list per upstream list; an empty list passes through as
 * empty.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveFavouriteChannels
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavouriteRowFlow(private val upstream: Flow<List<ObserveFavouriteChannels>>) :
    Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        upstream.collect { sqlDelightRows ->
            collector.emit(sqlDelightRows.map { it.toFavouriteRow() })
        }
    }
}
