/*
 * Converts each list of content preview rows into ChannelFavouriteRow items element by element,
 * keeping the order, so an empty list stays empty.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveContentPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun observeContentPreviewRows(
    upstream: Flow<List<ObserveContentPreview>>,
): Flow<List<ChannelFavouriteRow>> = upstream.map { it.map { row -> row.toFavouriteRow() } }
