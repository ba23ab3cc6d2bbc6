/*
 * Converts every list emitted by the channels query flow into ChannelFavouriteRow items, keeping
 * their order and count.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannels
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun observeChannelsRows(upstream: Flow<List<ObserveChannels>>): Flow<List<ChannelFavouriteRow>> =
    upstream.map { it.map { row -> row.toFavouriteRow() } }
