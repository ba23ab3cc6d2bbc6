/*
 * Keeps only rows whose group title or name passes isSportContent, testing a null group title as
 * empty.
 */
package com.dorbeza.player.data.repository

import kotlinx.coroutines.flow.FlowCollector

class StreamRepositoryObserveVisibleChannelsInlinedMap7Collector(
    private val downstream: FlowCollector<List<ChannelFavouriteRow>>
) : FlowCollector<List<ChannelFavouriteRow>> {
    /**
     * Every upstream list is forwarded, even when no row survives, so downstream still receives an
     * empty list.
     */
    override suspend fun emit(
        value: List<ChannelFavouriteRow>
    ) = downstream.emit(value.filter { it.groupTitle.orEmpty().isSportContent() || it.name.isSportContent() })
}
