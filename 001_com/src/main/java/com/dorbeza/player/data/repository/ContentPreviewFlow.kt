/*
 * Adapts a stream of ObserveContentPreview lists into ChannelFavouriteRow lists by collecting the
 * upstream through a ContentPreviewCollector wrapped around the caller's collector.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.ObserveContentPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContentPreviewFlow(
    private val upstream: Flow<List<ObserveContentPreview>>,
) : Flow<List<ChannelFavouriteRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelFavouriteRow>>) {
        upstream.collect(ContentPreviewCollector(collector))
    }
}
