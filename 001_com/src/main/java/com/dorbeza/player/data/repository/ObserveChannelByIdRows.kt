/*
 * Maps each emission of a nullable single-channel query flow to a ChannelFavouriteRow, passing
 * null through unchanged.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveChannelById
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun observeChannelByIdRows(
    upstream: Flow<ObserveChannelById?>,
): Flow<ChannelFavouriteRow?> = upstream.map { it?.toFavouriteRow() }
